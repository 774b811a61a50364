package com.almetix.ireader.core;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

/**
 * Wraps a native annotation handle. Every call passes mNativeAnnot on, so after deleteAnnot
 * (handle 0) no other method should be called.
 */
public class KgOfdAnnotation {

	private static final String LOG_TAG = "KgOfdAnnotation";

	private long mNativeAnnot = 0;
	private KgOfdPage mPage = null;
	
	

	/**
	 * The page object is only carried along so that neighbour annotations from getNext and getPre
	 * share it.
	 */
	public KgOfdAnnotation(long annotHandle, KgOfdPage page) {
		mNativeAnnot = annotHandle;
		mPage = page;
	}

	/**
	 * 获取批注标题(批注创建者)
	 * 
	 * @return
	 */
	public String getTitle() {
		return getCreator(mNativeAnnot);
	}

	/**
	 * 设置批注标题(批注创建者)
	 * 
	 * @param title
	 *            标题
	 */
	public void setTitle(String title) {
		long ret = setCreator(mNativeAnnot, title);
		Log.i(LOG_TAG, "====setTitle ret:" + ret);
	}

	/**
	 * 获取创建批注的时间
	 * 
	 * @return
	 */
	public String getCreationDate() {
		return getDate(mNativeAnnot);
	}

	/**
	 * 设置创建批注时间
	 */
	public void setCreationDate(String date) {
		long ret = setDate(mNativeAnnot, date);
		Log.i(LOG_TAG, "====setCreationDate ret:" + ret);
	}

	/**
	 * 删除批注
	 */
	public long deleteAnnot() {
		long ret = delete(mNativeAnnot);
		Log.i(LOG_TAG, "====annot delete result: " + ret);
		// Clear the handle so later calls pass 0 rather than a handle to a deleted annotation.
		mNativeAnnot = 0;
		return ret;
	}

	/**
	 * 获取批注框位置
	 * 
	 * @return
	 */
	public float[] getAnnotRect() {
		return getRect(mNativeAnnot);
	}

	/**
	 * 设置批注框位置
	 * 
	 * @param rect
	 */
	public void setAnnotRect(float[] rect) {
		long ret = setRect(mNativeAnnot, rect);
		Log.i(LOG_TAG, "====setAnnotRect ret:" + ret);
	}

	/**
	 * 获取批注所在页码<提供给行批注使用,>
	 * 
	 * @return
	 */
	public int getPageIndex() {
		// The native page number starts at 1; subtract 1 to get a 0-based index, so native page 1
		// becomes index 0.
		return (int) (getPageNumber(mNativeAnnot) - 1);
	}

	/**
	 * 获取批注类型
	 * 
	 * @return
	 */
	public int getAnnotType() {
		return getType(mNativeAnnot);
	}

	/**
	 * 获取下一个批注
	 * 
	 * @return
	 */
	public KgOfdAnnotation getNext() {
		long annot = queryNext(mNativeAnnot);
		// The native side returns 0 when there is no next annotation; null is returned in that
		// case.
		if (annot != 0)
			return new KgOfdAnnotation(annot, mPage);
		else
			return null;
	}

	/**
	 * 获取上一个批注
	 * 
	 * @return
	 */
	public KgOfdAnnotation getPre() {
		long annot = queryPrev(mNativeAnnot);
		if (annot != 0)
			return new KgOfdAnnotation(annot, mPage);
		else
			return null;
	}

	public long isAtLine(int x, int y) {
		return atLine(mNativeAnnot, x, y);
	}

	/**
	 * 查询批注是否隐藏
	 * 
	 * @return
	 */
	public boolean isAnnotHide() {
		// Any non-zero native value counts as true.
		int ret = (int) isHide(mNativeAnnot);
		if (ret == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置批注是否隐藏
	 * 
	 * @param hide
	 */
	public void setAnnotHide(boolean hide) {
		int h = 0;
		if (hide) {
			// True is passed as -1, not 1; the other flag setters below follow the same rule.
			h = -1;
		}
		setHide(mNativeAnnot, h);
	}

	/**
	 * 查询批注是否只读
	 * 
	 * @return
	 */
	public boolean isAnnotReadOnly() {
		int ret = (int) isReadOnly(mNativeAnnot);
		if (ret == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置批注是否只读
	 * 
	 * @param readOnly
	 */
	public void setAnnotReadOnly(boolean readOnly) {
		int r = 0;
		if (readOnly) {
			r = -1;
		}
		setReadOnly(mNativeAnnot, r);
	}

	/**
	 * 查询批注是否打印
	 * 
	 * @return
	 */
	public boolean isAnnotPrint() {
		int ret = (int) isPrint(mNativeAnnot);
		if (ret == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置批注是否打印
	 * 
	 * @param print
	 */
	public void setAnnotPrint(boolean print) {
		int p = 0;
		if (print) {
			p = -1;
		}
		setPrint(mNativeAnnot, p);
	}

	/**
	 * 查询批注是否可视(不可视表示本人不可以显示着别人的批注,但可以修改别人的，可视表示别人批注跟本人批注都可以显示,也可以修改别人的批注)
	 * 
	 * @return
	 */
	public boolean isAnnotVisable() {
		int ret = (int) isVisable(mNativeAnnot);
		if (ret == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 设置批注是否可视
	 * 
	 * @param visable
	 */
	public void setAnnotVisable(boolean visable) {
		int v = 0;
		if (visable) {
			v = -1;
		}
		setVisable(mNativeAnnot, v);
	}

	/**
	 * 获取批注透明度
	 * 
	 * @return
	 */
	public float getAnnotAlpha() {
		return getAlpha(mNativeAnnot);
	}

	/**
	 * 设置批注透明度
	 * 
	 * @param alpha
	 */
	public void setAnnotAlpha(float alpha) {
		setAlpha(mNativeAnnot, alpha);
	}

	/**
	 * 获取批注的显示内容
	 * 
	 * @return
	 */
	public String getAnnotContents() {
		return getContents(mNativeAnnot);
	}

	/**
	 * 设置批注显示内容
	 * 
	 * @param contents
	 */
	public void setAnnotContents(String contents) {
		setContents(mNativeAnnot, contents);
	}

	/**
	 * 设置批注字体
	 * 
	 * @param fontName
	 */
	public void setAnnotFont(String fontName) {
		// An empty or null font name falls back to the 黑体 font.
		if (TextUtils.isEmpty(fontName))
			fontName = "黑体";
		setFont(mNativeAnnot, fontName);
	}

	/**
	 * 设置字体大小
	 * 
	 * @param fontSize
	 */
	public void setAnnotFontSize(float fontSize) {
		setFontSize(mNativeAnnot, fontSize);
	}

	public void setAnnotFontColor(int color) {
		// Components go from 0..255 to 0..1, e.g. red 255 gives 1.0 and 128 gives about 0.502;
		// alpha is dropped.
		float[] colorArr = new float[3];
		colorArr[0] = Color.red(color) / 255.f;
		colorArr[1] = Color.green(color) / 255.f;
		colorArr[2] = Color.blue(color) / 255.f;
		// The 3 gives the length of the colour array passed in.
		setFillColor(mNativeAnnot, colorArr, 3);
	}

	/** 新增批注子节点
	 * @param nodeType
	 * @return
	 */
	public long annotAppendSubNode(String nodeType){
		// The returned value is the nodeId that the *WithId setters below expect.
		return appendSubNode(mNativeAnnot , nodeType);
	}

	/**
	 * 设置批注子节点字体
	 * 
	 * @param fontName
	 */
	public void setAnnotFontWithId(String fontName , long nodeId) {
		if (TextUtils.isEmpty(fontName))
			fontName = "黑体";
		setFontWithId(mNativeAnnot, fontName , nodeId);
	}
	/**
	 * 设置批注字体大小
	 *
	 * @param fontSize
	 */
	public void setAnnotFontSizeWithId(float fontSize , long nodeId) {
		setFontSizeWithId(mNativeAnnot, fontSize , nodeId);
	}

	/**
	 * 设置批注字体颜色
	 *
	 * @param color
	 */
	public void setAnnotColorWithId(int color , long nodeId) {
		float[] colorArr = new float[3];
		colorArr[0] = Color.red(color) / 255.f;
		colorArr[1] = Color.green(color) / 255.f;
		colorArr[2] = Color.blue(color) / 255.f;
		setFillColorWithId(mNativeAnnot, colorArr, 3 , nodeId);
	}

	/**
	 * 设置批注文字坐标位置
	 * @param x
	 * @param y
	 */
	public void setAnnotTextCodePositionWithId( float x, float y,long nodeId){
		setTextCodePositionWithId( mNativeAnnot, x, y, nodeId);
	}

	/**
	 * 设置批注文字位置
	 */
	public void setAnnotRectWithId(float[] rect , long nodeId) {
		setRectWithID(mNativeAnnot , rect , nodeId );
	}

	/**
	 * 设置批注文字倾斜
	 */
	public void setAnnotItalicWithId(boolean isItalics , long nodeId) {
		// Here italic is passed as 1 or 0, unlike the -1 used for the flag setters above.
		setItalicWithId(mNativeAnnot , isItalics ? 1 : 0 , nodeId );
	}

	/**
	 * 设置批注文字加粗
	 */
	public void setAnnotWeightWithId(int weight , long nodeId) {
		setWeightWithId( mNativeAnnot , weight ,nodeId );
	}

	/**
	 * 设置批注文字信息
	 */
	public void setAnnotContentsWithId(String contents , long nodeId) {
		setContentsWithId(mNativeAnnot , contents ,nodeId);
	}



	/**
	 * 获取批注字体加粗
	 * 
	 * @return
	 */
	public int getAnnotTextWeight() {
		return getWeight(mNativeAnnot);
	}

	/**
	 * 设置批注字体加粗
	 * 
	 * @param weight
	 */
	public void setAnnotTextWeight(int weight) {
		setWeight(mNativeAnnot, weight);
	}

	/**
	 * 查询批注文字是否为斜体
	 * 
	 * @return
	 */
	public int getAnnotTextItalic() {
		return getItalic(mNativeAnnot);
	}

	/**
	 * 获取日记内容
	 * 
	 * @return
	 */
	public String getAnnotRemark() {
		return getRemark(mNativeAnnot);
	}

	/**
	 * 设置日记内容
	 * 
	 * @param remark
	 */
	public void setAnnotRemark(String remark) {
		setRemark(mNativeAnnot, remark);
	}

	/**
	 * 移动批注
	 * 
	 * @param x
	 * @param y
	 */
	public void moveAnnot(float x, float y) {
		move(mNativeAnnot, x, y);
	}

	/**
	 * 获取批注路径
	 * 
	 * @return
	 */
	public String getAnnotPath() {
		return getPath(mNativeAnnot);
	}

	/**
	 * 获取签章、签名、图片批注数据
	 * 
	 * @return
	 */
	public long getAnnotPicData() {
		return getPictureData(mNativeAnnot);
	}
	
	/**
	 * 重新设置图片批注数据
	 */
	public void setAnnotPictureData(byte[] data , int format,int type) {
		// format and type go into the native parameters named width and height.
		long ret = setPictureData(mNativeAnnot , data , format , type);
		Log.i(LOG_TAG, "====setAnnotPictureData ret:" + ret);
	}
	

	/**
	 * 重新设置批注
	 * 
	 * @param line
	 */
	public void setAnnotLinePath(final float[] line) {
		long ret = setLinePath(mNativeAnnot, line);
		Log.i(LOG_TAG, "====setAnnotLinePath:" + ret);
	}

	/**
	 * set composite ID
	 * @param cpsId
	 */
	public void setAnnotCompositeID(int cpsId) {
		setCompositeID(mNativeAnnot, cpsId );
	}

	/**
	 * 删除批注
	 * 
	 * @param annot
	 *            批注
	 */
	public native long delete(long annot);

	/**
	 * 查询下一个批注
	 * 
	 * @param annot
	 *            批注
	 */
	public native long queryNext(long annot);

	/**
	 * 查询上一个批注
	 * 
	 * @param annot
	 *            批注
	 */
	public native long queryPrev(long annot);

	/**
	 * 判断是否点击到批注条
	 * 
	 * @param x
	 *            批注条对应X坐标
	 * @param y
	 *            批注条对应Y坐标
	 * @return
	 */
	public native long atLine (long annot, int x, int y);

	/**
	 * 查询批注是否隐藏
	 * 
	 * @param annot
	 *            批注
	 */
	public native long isHide(long annot);

	/**
	 * 设置批注是否隐藏
	 * 
	 * @param annot
	 *            批注
	 * @param hide
	 *            是否隐藏
	 */
	public native long setHide(long annot, int hide);

	/**
	 * 查询批注是否是只读
	 * 
	 * @param annot
	 *            批注
	 */
	public native long isReadOnly(long annot);

	/**
	 * 设置批注是是否是只读
	 * 
	 * @param annot
	 *            批注
	 * @param readonly
	 *            是否只读
	 */
	public native long setReadOnly(long annot, int readonly);

	/**
	 * 查询批注是否是只打印
	 * 
	 * @param annot
	 *            批注
	 */
	public native long isPrint(long annot);

	/**
	 * 设置批注是否是只打印
	 * 
	 * @param annot
	 *            批注
	 * @param print
	 *            是否打印
	 */
	public native long setPrint(long annot, int print);

	/**
	 * 查询批注是否可视
	 * 
	 * @param annot
	 *            批注
	 */
	public native long isVisable(long annot);

	/**
	 * 设置批注是否可视
	 * 
	 * @param annot
	 *            批注
	 * @param visable
	 *            是否可视
	 */
	public native long setVisable(long annot, int visable);

	/**
	 * 获取批注的页码
	 * 
	 * @param annot
	 *            批注
	 * @return 批注所在的页码
	 */
	public native long getPageNumber(long annot);

	/**
	 * 获取批注的标题
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的标题
	 */
	public native String getCreator(long annot);

	/**
	 * 设置批注的标题
	 * 
	 * @param annot
	 *            批注
	 * @param title
	 *            批注的标题
	 */
	public native long setCreator(long annot, String title);

	/**
	 * 获取批注修改时间
	 * 
	 * @param annot
	 *            批注
	 * @return 批注修改时间
	 */
	public native String getDate(long annot);

	/**
	 * 设置批注修改时间
	 * 
	 * @param annot
	 *            批注
	 * @param date
	 *            批注修改时间
	 */
	public native long setDate(long annot, String date);

	/**
	 * 获取批注的透明度
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的透明度
	 */
	public native float getAlpha(long annot);

	/**
	 * 设置批注的透明度
	 * 
	 * @param annot
	 *            批注
	 * @param alpha
	 *            批注的透明度
	 */
	public native long setAlpha(long annot, float alpha);

	/**
	 * 获取批注的显示内容
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的显示内容
	 */
	public native String getContents(long annot);

	/**
	 * 设置批注的显示内容
	 * 
	 * @param annot
	 *            批注
	 * @param contents
	 *            批注的显示内容
	 */
	public native long setContents(long annot, String contents);

	/**
	 * 获取批注的粗体
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的粗体
	 */
	public native int getWeight(long annot);

	/**
	 * 设置批注的粗体
	 * 
	 * @param annot
	 *            批注
	 * @param weight
	 *            批注的粗体
	 */
	public native long setWeight(long annot, int weight);

	/**
	 * 查询批注是否为斜体
	 * 
	 * @param annot
	 *            批注
	 * @return 批注为斜体，返回1，否则返回0
	 */
	public native int getItalic(long annot);

	/**
	 * 获取日志
	 * 
	 * @param annot
	 *            批注
	 * @return 获取日志
	 */
	public native String getRemark(long annot);

	/**
	 * 设置日志
	 * 
	 * @param annot
	 *            批注
	 * @param remark
	 *            获取日志
	 */
	public native long setRemark(long annot, String remark);

	/**
	 * 获取批注的位置
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的位置(如果批注为路径，默认返回第一个点的位置)
	 */
	public native float[] getPosition(long annot);

	/**
	 * 设置批注的起始位置
	 * 
	 * @param annot
	 *            批注
	 * @param point
	 *            起始位置
	 * @return 设置结果
	 */
	public native float setPosition(long annot, float[] point);

	/**
	 * 获取批注的位置
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的位置(如果批注为路径，默认返回第一个点的位置)
	 */
	public native float[] getRect(long annot);

	/**
	 * 设置批注框位置
	 * 
	 * @param annot
	 *            批注
	 * @param rect
	 *            批注框位置
	 * @return 设置结果
	 */
	public native long setRect(long annot, float[] rect);

	/**
	 * 移动批注的位置
	 * 
	 * @param annot
	 *            批注
	 * @param dx
	 *            X轴的移动值
	 * @param dy
	 *            Y轴的移动值
	 * @return 移动结果
	 */
	public native long move(long annot, float dx, float dy);

	/**
	 * 获取批注路径数据转换为的Path
	 * 
	 * @param annot
	 *            批注
	 * @return 批注的Path
	 */
	public native String getPath(long annot);

	/**
	 * 获取类型
	 * 
	 * @param annot
	 *            批注
	 * @return 批注类型，
	 */
	public native int getType(long annot);

	public native long getPictureData(long annot);
	
	public native long setPictureData(long annot , byte[] pictureData , int width , int height);
	
	public native long setLinePath (long annot , float[] point);
	
	public native long setCompositeID(long annot, int cpsID);
	
	public native long setFont(long annot, String font);
	
	public native long setFontSize(long annot, float size);
	
	public native long setFillColor(long annot, float[] fillColor, int len);
	
	public native long appendSubNode(long annot,String nodeType);
	
	public native long setFontWithId(long annot, String font,long nodeId);
	
	public native long setFontSizeWithId(long annot, float size,long nodeId);
	
	public native long setFillColorWithId(long annot, float[] fillColor, int len,long nodeId);
	
	public native long setTextCodePositionWithId(long annot, float x, float y,long nodeId);
	
	public native long setRectWithID(long annot, float [] rect,long nodeId);
	
	public native long setItalicWithId(long annot, int isItalic,long nodeId);
	
	public native long setWeightWithId(long annot, int lvl,long nodeId);
	
	public native long setContentsWithId(long annot, String contents,long nodeId);
	
}
