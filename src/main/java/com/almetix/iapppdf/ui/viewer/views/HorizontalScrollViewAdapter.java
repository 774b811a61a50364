/*
 * Creates the page thumbnail views for a horizontal strip from a map of page index to
 * ByteBufferBitmap. getView builds a vertical layout holding an image and a page label on first
 * use and stores a holder in the view's tag. When a view is passed back in, it reuses that holder
 * and only rebinds the bitmap and label. updateData swaps the map, and getCount reports its size,
 * so each position passed in must be a key of the current map.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.almetix.iapppdf.common.bitmaps.ByteBufferBitmap;

import java.util.HashMap;

public class HorizontalScrollViewAdapter {
	private Context context;
	private HashMap<Integer,ByteBufferBitmap> data;
	private DisplayMetrics displayMetrics = new DisplayMetrics();

	public HorizontalScrollViewAdapter(Context context,HashMap<Integer,ByteBufferBitmap> data) {
		this.context = context;
		this.data = data;
		// Display metrics are read once here, and their density converts the dp paddings used
		// below into pixels.
		WindowManager wm = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(displayMetrics);
	}

	public void updateData(HashMap<Integer,ByteBufferBitmap> data)
	{
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public View getView(int position,LinearLayout convertView) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			Log.d("tbz", "getView pos = " + position);
			viewHolder = new ViewHolder();
			
			convertView = new LinearLayout(context);
			LayoutParams layoutParamsRoot = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			convertView.setLayoutParams(layoutParamsRoot);
			// This gives 8 dp of horizontal padding. At a density of 2.0 that is 16 pixels.
			int padding = (int) (8.0f * displayMetrics.density);
			convertView.setPadding(padding, 0, padding, 0);
			((LinearLayout)convertView).setOrientation(LinearLayout.VERTICAL);
			
			LayoutParams layoutParamsImage = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			ImageView iv = new ImageView(context);
			int padding_img = (int) (2.0f * displayMetrics.density);
			iv.setPadding(padding_img, padding_img, padding_img, padding_img);
			// CENTER shows the bitmap at its own size without scaling.
			iv.setScaleType(ScaleType.CENTER);
			iv.setAdjustViewBounds(true);
			((LinearLayout)convertView).addView(iv, layoutParamsImage);
			viewHolder.imageView = iv;
			
			LayoutParams layoutParamsText = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParamsText.gravity = Gravity.CENTER_HORIZONTAL;
			TextView v = new TextView(context);
			v.setTextColor(Color.BLACK);
			v.setTextSize(16);
			((LinearLayout)convertView).addView(v, layoutParamsText);
			viewHolder.textView = v; 
			
			// The holder stored here lets a reused view skip its child lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The map is looked up by position, not by order, so a missing key here fails.
		viewHolder.imageView.setImageBitmap(data.get(position).toBitmap().getBitmap());
		// Labels are one-based, so position 0 shows 第1页.
		viewHolder.textView.setText("第" + (position + 1) + "页");
		return convertView;
	}

	private class ViewHolder {
		ImageView imageView;
		TextView textView;
	}
}
