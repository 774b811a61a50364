/*
 * Supplies the rows for a list of string choices, each row being a RelativeLayout that holds one
 * black, vertically centred TextView. A ViewHolder stored in the row's tag lets recycled rows be
 * rebound without building new views. A nonzero font size, once set, is applied in sp every time a
 * row is bound.
 */
package com.almetix.iapppdf.combobox;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SPComboBoxAdapter extends BaseAdapter {
	/**
	 * The caller's array is kept by reference, so changes to its elements show up the next time
	 * rows are bound.
	 */
	private String[] values;
	private Context context;
	/**
	 * Zero, the default, means the TextView keeps its own size.
	 */
	private float fontSize;
	private int selectId;

	public SPComboBoxAdapter(Context context, String[] data) {
		this.context = context;
		this.values = data;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public void setSelectId(int selectId) {
		this.selectId = selectId;
	}

	public int getCount() {
		return values.length;
	}

	@Override
	public Object getItem(int position) {
		return values[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		RelativeLayout rl = null;
		if (convertView == null) {
			holder = new ViewHolder();

			rl = new RelativeLayout(context);
			TextView tv = new TextView(context);
			tv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(Color.BLACK);
			rl.addView(tv);
			holder.textView = tv;
			rl.setTag(holder);
		} else {
			// Any recycled view must have come from this adapter, because its tag is cast to
			// ViewHolder and the view itself to RelativeLayout.
			holder = (ViewHolder) convertView.getTag();
			rl = (RelativeLayout) convertView;
		}
		holder.textView.setText(values[position]);
		// This runs on every bind, so a recycled row always takes the current size.
		if (fontSize != 0)
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		return rl;
	}

	class ViewHolder {
		private TextView textView;
	}
}
