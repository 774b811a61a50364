/*
 * Shared constants that classes pick up by implementing this interface, so the names can be used
 * without qualification. It holds handler message codes, request codes, broadcast actions,
 * annotation subtype names, signature status codes, license types, annotation bit flags and mode
 * selectors. The values are only labels that sender and receiver must agree on. Changing a value
 * breaks any code or stored data that compares against the old value.
 */
package com.almetix.iapppdf.company.common;

import android.os.Environment;

public interface AlmetixConstant {
    /**
     * These message codes are used as handler message ids. The 101 defined further down sits in
     * the same small integer range, so a new code must not collide with any of them.
     */
    final int MSG_LOAD_ANNOT_LIST = 29;                         //加载所有的Annot对象
    final int MSG_INSERT_ANNOT_VECTOR_FINISHED = 30;            //插入信息完成

    final int MSG_CERTDATA_RECEIVE_COMPLETE = 40;                //获取Whale签名的证书内容
    final int MSG_SIGNDATA_RECEIVE_COMPLETE = 41;                //获取Whale签名的签名结果

    final int MSG_OPEN_SIGNATURE_PDF = 43;                          //将创建好的PDF打开
    final int MSG_REFRESH_SIGNATURE_PDF = 44;                       //刷新正在被签名的PDF
    final int MSG_SAVE_SIGN_AND_DISMISS_DIALOG = 45;                //保存签名结果并关闭对话框
    /**
     * This is the bundle key under which the annotation list travels with the message above.
     */
    final String KEY_LOAD_ANNOT_LIST = "annot_list";           //加载所有的Annot对象时使用到这个KEY

    final int HANDWRITE_VIEW_WIDTH = 700;                       //手写面板宽度
    final int HANDWRITE_VIEW_HEIGHT = 525;                      //手写面板高度

    /**
     * The path is computed once, when the interface is first initialized, from the external
     * storage root plus a fixed subfolder. If the storage root changes later, this value is not
     * recomputed.
     */
    final String FILEDIR_PATH = Environment.getExternalStorageDirectory().getPath().toString() + "/kgpdffiles";

    final String BROADCAST_SAVE = "com.almetix.iapppdf.broadcast.savepdf";
    final String BROADCAST_SAVEAS = "com.almetix.iapppdf.broadcast.saveaspdf";
    final String BROADCAST_SAVESIGNFINISH = "com.almetix.iapppdf.broadcast.savesignfinish";
    
    final int REQUESTCODE_PHOTOS_TAKE = 100;
    final int REQUESTCODE_PHOTOS_CROP = 200;
    
    final String ANNOT_SUBTYPE_TEXT = "Text";                    //文本批注类型
    final String ANNOT_SUBTYPE_POSTIL = "Postil";                //便笺批注类型
    final String ANNOT_SUBTYPE_SIGN = "Sign";                    //手写签名批注类型
    final String ANNOT_SUBTYPE_SOUND = "Sound";                      //语音批注类型
    final String ANNOT_SUBTYPE_STAMP = "Stamp";                      //图片批注类型
    
    /**
     * Subtype matching must use the whole string, including the part before the colon.
     */
    final String ANNOT_SUBTYPE_ADDSEAL = "GoldGrid:AddSeal";    		 //印章批注
    final String ANNOT_SUBTYPE_CONVERT2SIGNATURE = "Convert2Signature";//将印章批注转换成签名域

    /**
     * Both of these are 0, so the value alone does not tell them apart.
     */
    int INTENT_REQUEST_CODE = 0;                               //用于启动某个Handwrite Activity所使用的
    int INTENT_RESULT_CODE = 0;                                //用于赋值签名后的文件路径

    //判断签名是否各个状态的
    int VERTORDATA_CUT_FINISHED = 2001;
    int VERTORDATA_CUT_ISEMPTY = 2002;
    int VERTORDATA_ISNOT = 2003;    
    int VERTORDATA_DIFFERENTUSER = 2004;//两个签名不是同一个用户
    //签名操作的。。。
    int VERTORDATA_INSERT_FINISHED = 2101;
    int VERTORDATA_INSERT_ERROR = 2102;
    int VERTORDATA_INSERT_ANDSAVEDOCUMENT = 2103;
    int VERTORDATA_INSERT_ANDSAVEASDOCUMENT = 2104;

    /**
     * License types are strings, so compare them with equals. For example, "1".equals(type) tests
     * for the limited type.
     */
    String LICTYPE_FOREVER = "0";
    String LICTYPE_LIMIT = "1";
    String LICTYPE_UNLIMIT = "2";
    String LICTYPE_PROBATION = "3";
    
    /**
     * Each flag is a distinct power of two, so flags combine with | and are tested with &. For
     * example, HIDDEN|PRINT is 0x000C, and (flags & 0x0008) != 0 means printable.
     */
    int SP_ANNOT_FLAG_UNKNOWN		=0x0001;	//未知批注
    int SP_ANNOT_FLAG_INVISIBLE		=0x0002;	//不显示
    int SP_ANNOT_FLAG_HIDDEN		=0x0004;	//隐藏
    int SP_ANNOT_FLAG_PRINT			=0x0008;	//可打印
    int SP_ANNOT_FLAG_NO_ZOOM		=0x0010;    //禁止放大
    int SP_ANNOT_FLAG_NO_ROTATE		=0x0020;	//禁止旋转
    int SP_ANNOT_FLAG_NO_VIEW		=0x0040;	//禁止查看
    int SP_ANNOT_FLAG_READ_ONLY		=0x0080;	//只读模式
    int SP_ANNOT_FLAG_LOCKED		=0x0100;	//锁定模式
    int SP_ANNOT_FLAG_TOGGLE_NO_VIEW=0x0200;    //不在视图中显示
    int SP_ANNOT_FLAG_LOCKED_CONTENTS=0x0400;   //锁定内容
    
    //代表签名类型
    int SIGNATURE_NOT = 0;             //普通PDF 
    int SIGNATURE_CLIENT = 1;          //面板造数
    int SIGNATURE_SERVERCONVERT = 2;   //服务转化
    
    //代表解析签名域模式
    int SIGNATURE_LOCATION_MODE_FIELD = 0;//按域模式解析
    int SIGNATURE_LOCATION_MODE_TEXT = 1;//按文字模式解析
    
    //代表声音批注的样式模式
    int SOUND_ANNOT_STYLE_STANDARD = 0;//标准样式
    int SOUND_ANNOT_STYLE_WECHAT = 1;//微信样式
    
    int MSG_WHAT_INTERRUPT_RECORD = 101;//代表录音过程被中断
}
