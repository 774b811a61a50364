/*
 * Handwriting pad built on AlmeTixView: the public do, cancel and undo/redo methods pass straight
 * to the base view's erase, undo, redo and clear operations. Pen width, colour and type are read
 * from the private "pen_info" SharedPreferences under three keys that setPenSettingInfoName can
 * rename. Both constructors create an AlmetixSignConfig with the keys current at that moment; it
 * shows the settings window and supplies the values that resetPenSetting applies.
 */
package com.almetix.iapppdf.ui.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.almetix.signature.AlmetixSignConfig;
import com.almetix.kinggridsign.AlmeTixView;

public class PDFHandWriteView extends AlmeTixView{
	private AlmetixSignConfig signConfig;
	private Context context;
	private String penSizeKey="penMaxSize";
	private String penColorKey="penColor";
	private String penTypeKey="penType";
	private static final String TAG = "PDFHandwritingController";
	public static final int TYPE_BALLPEN = 0;

	public static final int TYPE_BRUSHPEN = 1;

	public static final int TYPE_PENCIL = 2;

	public static final int TYPE_WATERPEN = 3;
	public PDFHandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public PDFHandWriteView(Context context) {
		super(context);
		initView(context);
	}
	private void initView(Context context){
		this.context=context;
		signConfig = new AlmetixSignConfig(context, this, penSizeKey, penColorKey, penTypeKey,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	public void setPenInfo(float width, int color, int penType) {
		setPenColor(color);
		setPenSize(width);
		setPenType(penType);
	}
	/**
	 * Mirrors the last erase mode set through this class, so getEarseState can report it without
	 * asking the base view.
	 */
	private boolean erasing;
	public void doEarseHandwriteInfo(){
			erasing = true;
		setErasureMode(erasing);
	}
	public void cancelEarseHandwriteInfo() {
		erasing = false;
		setErasureMode(erasing);
	}
	public boolean getEarseState() {
		return erasing;
	}
	public void doUndoHandwriteInfo() {
		undo();
	}
	public boolean canSave(){
		return !isEmpty();
	}
	public void doRedoHandwriteInfo() {
		redo();
	}
	public void doSettingHandwriteInfo() {
		signConfig.showSettingWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	/**
	 * Only changes the keys used from now on; the AlmetixSignConfig built in initView was given
	 * the earlier names.
	 */
	public void setPenSettingInfoName(String type_key, String max_key, String color_key) {
		penTypeKey = type_key;
		penSizeKey = max_key;
		penColorKey = color_key;
	}
	public void doClearHandwriteInfo() {
		clear();
	}

	/**
	 * 从配置恢复笔设置
	 */
	public void resetPenSetting() {
		float width = 10;
		int color = Color.BLACK;
		int penType = TYPE_BALLPEN;
		if (signConfig!= null) {
			 width = signConfig.getPenMaxSizeFromXML(penSizeKey);
			 color =  signConfig.getPenColorFromXML(penColorKey);
			 penType = signConfig.getPenTypeFromXML(penTypeKey);
		} else {
			width = 31.949999f;
			color = 0xff000000;
			penType = TYPE_BALLPEN;
		}
		setPenInfo(width, color, penType);
	}
	protected float getPenWidth() {
		SharedPreferences prefs=context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		// A stored width below 2 falls back to 10, as does a missing entry.
		return prefs.getFloat(penSizeKey,10) < 2 ? 10 : prefs.getFloat(penSizeKey,10);
	}

	@Override
	public int getPenColor() {
		SharedPreferences prefs=context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		// A stored 0, which is fully transparent, is replaced by opaque black, the same value used
		// when no entry exists.
		return  prefs.getInt(penColorKey,0xff000000) == 0 ? 0xff000000:prefs.getInt(penColorKey,0xff000000);
	}

	@Override
	public int getPenType() {
		SharedPreferences prefs=context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		return  prefs.getInt(penTypeKey,TYPE_BALLPEN) == 0 ? TYPE_BALLPEN:prefs.getInt(penTypeKey,TYPE_BALLPEN);
	}
	public void setCopyRight(Activity activity, String licence) {
		// The last argument labels the authorization with the user name held statically in
		// IAppPDFView.
		setAuthorization(activity, context, licence, "1", "", "用户名："+IAppPDFView.mUserName);
	}
}
