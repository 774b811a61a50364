/*
 * Collects the reader's shared constants in one interface: integer message and result codes,
 * annotation subtype strings, annotation flag bits, custom type numbers, error codes, broadcast
 * action strings, the handwriting view size and the storage paths. It holds no methods and no
 * mutable state. The only computed values are the two paths, built once from the external storage
 * root when the interface is first initialized. Codes are grouped by purpose, and several groups
 * reuse small values such as 0 and 1, so a value is only meaningful together with the group it was
 * taken from.
 */
package com.almetix.iapppdf.util;

import android.os.Environment;

/**
 * Almetix 阅读器一些常量
 */
public interface AlmetixConstant {
	
    /**
     * The MSG_ codes in this interface are all different from one another (0x1D, then 0x28 to 0x30
     * with 0x2A not used), so any of them can be told apart in one switch.
     */
    final static int MSG_LOAD_ANNOT_LIST			= 0x0001D;
    final static String KEY_LOAD_ANNOT_LIST 		= "annot_list";

    /**
     * 700 by 525 is exactly a 4:3 ratio (700 / 4 = 175 = 525 / 3).
     */
    final static int HANDWRITE_VIEW_WIDTH 			= 700;
    final static int HANDWRITE_VIEW_HEIGHT			= 525; 
    
    /**
     * Read once from the external storage root at interface initialization; a later change of
     * storage state does not update it, and OFD_FONT_PATH is built on top of it.
     */
    final static String FILEDIR_PATH 				= Environment.getExternalStorageDirectory().getPath().toString()+"/kgpdffiles";
    final static String OFD_FONT_PATH = FILEDIR_PATH + "/font";//OFD字体路径
    
    //阅读器相关广播常量
    final static String BROADCAST_SAVE				= "com.almetix.iapppdf.broadcast.savepdf";				//保存pdf广播
    /**
     * Broadcast actions are matched as exact strings, so sender and receiver must use these
     * constants unchanged.
     */
    final static String BROADCAST_SAVEAS			= "com.almetix.iapppdf.broadcast.saveaspdf";				//另存为pdf广播
    final static String BROADCAST_SAVESIGNFINISH 	= "com.almetix.iapppdf.broadcast.savesignfinish";		//签字签批保存完成广播
    
    //批注类型描述
    final static String ANNOT_SUBTYPE_TEXT 			= "Text";
    /**
     * Subtype strings are compared as exact, case-sensitive text, including the one with a colon
     * in it.
     */
    final static String ANNOT_SUBTYPE_POSTIL 		= "Postil";    
    final static String ANNOT_SUBTYPE_SIGN 			= "Sign";	
    final static String ANNOT_SUBTYPE_SOUND			= "Sound";
    final static String ANNOT_SUBTYPE_STAMP			= "Stamp";//印章批注
    final static String ANNOT_SUBTYPE_ADDSEAL		= "GoldGrid:AddSeal";//电子印章批注
    final static String ANNOT_SUBTYPE_CONVERT2SIGNATURE = "Convert2Signature";//转换为签名域的图章
    final static String ANNOT_SUBTYPE_LINE 			= "Line";
    /**
     * The RECT constant carries the text "Square", so code must compare against the constant and
     * not against the word in its name.
     */
    final static String ANNOT_SUBTYPE_RECT 			= "Square";
    
    /**
     * Values 0x2A and 0x31 onward are not taken by this group.
     */
    final static int MSG_CERTDATA_RECEIVE_COMPLETE	= 0x00000028;
    final static int MSG_SIGNDATA_RECEIVE_COMPLETE	= 0x00000029;
    final static int MSG_OPEN_SIGNATURE_PDF			= 0x0000002B;
    final static int MSG_REFRESH_SIGNATURE_PDF		= 0x0000002C;
    
    /**
     * 签字签批pdf保存完成
     */
    final static int MSG_SAVE_SIGN_AND_DISMISS_DIALOG = 0x0000002D;
    /**
     * 关闭签名签批时alertdialog
     */
    final static int MSG_DISMISS_DIALOG = 0x0000002E;
    
    /**
     * Sits between the dialog codes and the thumbnail reply code, keeping the 0x2D to 0x30 run
     * gap-free.
     */
    final static int MSG_CANNOT_SAVE_AS_ONLYREAD = 0x0000002F;
    /**
     * 位置UI获取缩略图回复
     */
    final static int MSG_WHAT_GETTHUNMAILCOMPLETE = 0x00000030;
    
    //垂直向数据处理状态
    final static int VERTORDATA_CUT_FINISHED			= 0x000007D1;	//垂直向数据截切完成
    /**
     * These processing states are not contiguous: 0x7D1 and 0x7D4 are two apart by three, and the
     * insert pair 0x835 and 0x836 is separate from them.
     */
    final static int VERTORDATA_DIFFERENTUSER			= 0x000007D4;	//数据属于不同用户,不能插入
    final static int VERTORDATA_INSERT_FINISHED			= 0x00000835;	//垂直向数据插入完成
    final static int VERTORDATA_INSERT_ERROR			= 0x00000836;	//垂直向数据插入错误
    
    /**
     * 电子印章删除错误码
     */
    final static int SEAL_ERROR_DELETE_USER_DISMATCH	= 3010;			
    
    
    //标注注标志位值
    final static int SP_ANNOT_FLAG_UNKNOWN				= 0b1;			// bit 1	未知的批注类型
    /**
     * Each flag is a single distinct bit (from 1 << 0 up to 1 << 10), so flags combine with | and
     * are tested with (flags & FLAG) != 0; for example PRINT | LOCKED = 8 + 256 = 264.
     */
    final static int SP_ANNOT_FLAG_INVISIBLE			= 0b10;			// bit 2	批注不可见
    final static int SP_ANNOT_FLAG_HIDDEN				= 0b100;		// bit 3	批注不可交互，显示和打印
    final static int SP_ANNOT_FLAG_PRINT				= 0b1000;		// bit 4	批注可打印
    final static int SP_ANNOT_FLAG_NO_ZOOM				= 0b10000;		// bit 5	批注不可缩放
    final static int SP_ANNOT_FLAG_NO_ROTATE			= 0b100000;		// bit 6	批注不可旋转
    final static int SP_ANNOT_FLAG_NO_VIEW				= 0b1000000;	// bit 7	批注不可显示
    final static int SP_ANNOT_FLAG_READ_ONLY			= 0b10000000;	// bit 8	批注只读
    final static int SP_ANNOT_FLAG_LOCKED				= 0b100000000;	// bit 9	批注不可修改、移动和删除
    final static int SP_ANNOT_FLAG_TOGGLE_NO_VIEW		= 0b1000000000;	// bit 10	点击批注的图标不改变批注的显示状态
    final static int SP_ANNOT_FLAG_LOCKED_CONTENTS		= 0b10000000000;// bit 11	批注不能被修改
    
    //标注注的自定义类型
    final static int TYPE_ANNOT_STAMP					= 1; 
    /**
     * The custom types run 1 to 5, so 0 is not a valid custom type.
     */
    final static int TYPE_ANNOT_TEXT					= 2;
    final static int TYPE_ANNOT_SIGNATURE				= 3; 
    final static int TYPE_ANNOT_SOUND					= 4;
    final static int TYPE_ANNOT_FREETEXT				= 5;
    
    //签名域转正文
    final static int SIGNATURE_NOT						= 0;
    /**
     * SIGNATURE_NOT to SIGNATURE_SERVERCONVERT and the two location modes reuse 0 and 1, so a bare
     * 0 or 1 does not say which setting it belongs to.
     */
    final static int SIGNATURE_CLIENT					= 1;
    final static int SIGNATURE_SERVERCONVERT			= 2;
    final static int SIGNATURE_LOCATION_MODE_FIELD		= 0;
    final static int SIGNATURE_LOCATION_MODE_TEXT		= 1;
    
    //语音批注                                                                                           
    final static int SOUND_ANNOT_STYLE_STANDARD			= 0;
    /**
     * Style 0 is the standard sound annotation and 1 the alternative style.
     */
    final static int SOUND_ANNOT_STYLE_WECHAT			= 1;
    
    //电子印章批注错误码
    final static int SEAL_ERROR_PAGENO_INVALID			= 3001;
    /**
     * The seal error codes run 3001 to 3013; 3010 is declared apart above as
     * SEAL_ERROR_DELETE_USER_DISMATCH and fills the gap in this run.
     */
    final static int SEAL_ERROR_LOCATION_AND_SIZE_IS_NULL 		= 3002;
    final static int SEAL_ERROR_PAGE_NUM_NOT_MATCH_INFO_NUM 	= 3003;		//失败原因：关键字搜索页数与关键字搜索次数不等
    final static int SEAL_ERROR_EXCEPTION 						= 3004;
    final static int SEAL_ERROR_OBJ_NULL 						= 3005;
    final static int SEAL_ERROR_NOT_SEAL_TYPE 					= 3006;		//失败原因：不是印章类型的批注
    final static int SEAL_ERROR_IMAGE_PATH_NOT_EXIST 			= 3007;		//失败原因：图片路径不存在
    final static int SEAL_ERROR_PAGE_NOT_ENOUGH 				= 3008;		//失败原因：页数信息不足
    final static int SEAL_ERROR_TEXT_NOT_FIND 					= 3009;
    final static int SEAL_ERROR_KEYSN_NOT_COMPARE 				= 3011;		//失败原因：签名证书信息与加密锁不一致
    final static int SEAL_ERROR_NETWORK 						= 3012;
    final static int SEAL_ERROR_DELETE_NO_PERMISSION 			= 3013;		//删除批注没有权限
    
    
    //获取电子印章时错误码
	final static int PFX_PWD_ERROR						= 301;
	/**
	 * The certificate file codes 301 to 305 form a range separate from the 3000s seal codes, so
	 * the two groups never share a value.
	 */
	final static int PFX_CERT_FORMAT_ERROR				= 302;
	final static int PFX_ALGO_ERROR						= 303;
	final static int PFX_FILE_NOT_FOUND					= 304;
	final static int PFX_READ_ERROR						= 305;
	
}
