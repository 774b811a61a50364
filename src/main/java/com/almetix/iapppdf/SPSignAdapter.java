/*
 * Supplies a list widget with two fixed entries, SIGN_V then SIGN_D, each drawn as a 90dp-wide
 * padded TextView with white text on a shared background.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;

import java.util.ArrayList;
import java.util.List;

public class SPSignAdapter extends BaseAdapter {
	private final List<String> items = new ArrayList<String>();
	private Context context;
	public SPSignAdapter(Context context) {
		super();
		this.context = context;
		items.add(SPStringConstant.SIGN_V);
		items.add(SPStringConstant.SIGN_D);
	}
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}


	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Reuses convertView when one is given, and reapplies layout params, padding, gravity,
	 * background and text to every row, so a reused row never keeps stale settings.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView btn;
		if(convertView == null){
			btn = new TextView(context);
			convertView = btn;
		}else{
			btn = (TextView)convertView;
		}
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(new ViewGroup.LayoutParams(
				SPLayoutUtil.dip2px(context, 90),  ViewGroup.LayoutParams.WRAP_CONTENT));
		
		int vpadding = SPLayoutUtil.dip2px(context, 5);
		int hpadding = SPLayoutUtil.dip2px(context, 10);
		btn.setLayoutParams(layoutParams);
		btn.setPadding(hpadding, vpadding, hpadding, vpadding); 
		btn.setGravity(Gravity.CENTER_VERTICAL);
		// This call replaces the gravity set on the line above, so only horizontal centering
		// remains.
		btn.setGravity(Gravity.CENTER_HORIZONTAL);
		btn.setBackgroundDrawable(SPLayoutUtil.getTextViewBG(context));
		
		btn.setText(SPStringConstant.SIGN_V);
		btn.setTextColor(Color.WHITE);
		// Position 0 shows SIGN_V and position 1 shows SIGN_D, replacing the text set two lines
		// above.
		btn.setText(items.get(position));
		return convertView;
	}

}
