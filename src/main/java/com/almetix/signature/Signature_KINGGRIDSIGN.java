/*
 * Adapts the inherited signature dialog to an AlmeTixView canvas. Each pen, undo, redo, clear and
 * export call casts the inherited mCanvasView to AlmeTixView and forwards to it. InitHandWriteView
 * must run before anything else, because it finds the canvas and stores the context that every
 * preference lookup uses.
 */
package com.almetix.signature;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.almetix.iapppdf.R;
import com.almetix.kinggridsign.AlmeTixView;

/**
 * Binds the base signature dialog to a AlmeTixView canvas and keeps pen colour and width in the
 * private "pen_info" preferences, so they carry over between sessions.
 */
public class Signature_KINGGRIDSIGN extends AlmeTixSignatureBase{
	/**
	 * Stays null until InitHandWriteView runs, so the preference helpers below would throw a
	 * NullPointerException if called earlier.
	 */
	private Context context;
	/**
	 * Initial slider position handed to the pen settings window; it keeps 10 until setProgress
	 * changes it.
	 */
	private int progress = 10;
	public Signature_KINGGRIDSIGN(Activity activity, int mWidth, int mHeight, String companyName) {
		super(activity, mWidth, mHeight, companyName);
	}

	public Signature_KINGGRIDSIGN(Activity activity, float actWidth,
			float actHeight, int topHeight, String companyName) {
		super(activity, actWidth, actHeight, topHeight, companyName);
	}

	@Override
	protected void InitLayOut() {
		// A fullscreenflag of 0 picks the normal layout, and any other value picks the full-screen
		// one.
		if(fullscreenflag == 0)
		{
			layoutres = R.layout.signature_almetix;
		}else
		{
			layoutres = R.layout.signature_almetix_full;
		}
	}

	public void close() {
		super.close();
	}

	@Override
	protected void InitHandWriteView(Context mContext, View view) {
		this.context = mContext;
		// The view with this id must be an AlmeTixView, since every later method casts to it.
		mCanvasView = view.findViewById(R.id.v_canvas);
		// Restores the saved pen, or black with size 31.949999 when nothing has been saved yet.
		setPenColor(getPenColorFromXML());
		setPenWidth(getPenMaxSizeFromXML());
		setPenType(AlmeTixView.TYPE_BALLPEN);
	}

	@Override
	public void setPenColor(int color) {
		((AlmeTixView)mCanvasView).setPenColor(color);
	}

	@Override
	public void setPenType(int type) {
		((AlmeTixView)mCanvasView).setPenType(type);
	}

	@Override
	public void setPenWidth(float width) {
		((AlmeTixView)mCanvasView).setPenSize(width);
	}
	
	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	@Override
	public void setPenProperties(View v) {
		// Does nothing until InitHandWriteView has found the canvas.
		if (mCanvasView != null) {
			AlmetixSignConfig config = new AlmetixSignConfig(context,
					(AlmeTixView)mCanvasView, "penMaxSize", "penColor", "penType",
					-2, -2);
			config.setPenSettingProgress(progress);
			config.showSettingWindow(-2, -2);
		}
	}

	@Override
	public void reDoSignature() {
		((AlmeTixView)mCanvasView).redo();
	}

	@Override
	public void unDoSignature() {
		((AlmeTixView)mCanvasView).undo();
	}

	@Override
	public void clearSignature() {
		((AlmeTixView)mCanvasView).clear();
	}
	
	protected Bitmap getCanvasBitmap() {
		return ((AlmeTixView)mCanvasView).exportToBitmap(false, Bitmap.CompressFormat.JPEG, false);
	}

	@Override
	public int getPenColor() {
		return getPenColorFromXML();
	}

	@Override
	public float getPenWidth() {
		return getPenMaxSizeFromXML();
	}

	@Override
	public boolean canSave() {
		// Saving is allowed only once something has been drawn on the canvas.
		return !((AlmeTixView)mCanvasView).isEmpty();
	}

	@Override
	public void closeSetting() {
		// Applies the inherited changeColor and changeWidth to the canvas and persists them, so
		// the next session starts with them; when no settings window exists nothing changes.
		if (mSettingWindow != null) {
			mSettingWindow.dismiss();
			setPenColor(changeColor);
			setPenWidth(changeWidth);
			setPenType(AlmeTixView.TYPE_BALLPEN);
			setPenColorToXML(changeColor);
			setPenMaxSizeToXML(changeWidth);
		}
	}
	
	private int getPenColorFromXML()
	{
		SharedPreferences sp = getSharedPreferences();
		return sp.getInt("penColor", Color.BLACK);
	}

	private void setPenColorToXML(int color)
	{
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("penColor", color);
		// commit writes synchronously; its boolean result is ignored here.
		editor.commit();
	}
	
	private float getPenMaxSizeFromXML()
	{
		SharedPreferences sp = getSharedPreferences();
		return sp.getFloat("penMaxSize", 31.949999f);
	}

	private void setPenMaxSizeToXML(float penMaxSize)
	{
		SharedPreferences sp = getSharedPreferences();
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("penMaxSize", penMaxSize);
		editor.commit();
	}
	
	private SharedPreferences getSharedPreferences()
	{
		return context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
	}
	
	@Override
	public void setBackgroundColor(int color)
	{
		((AlmeTixView)mCanvasView).setBackgroundColor(color);
	}
	
	public void hideToolBar() {
		layout_btns.setVisibility(View.GONE);
	}
}
