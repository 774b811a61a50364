/*
 * Shows a list of Uris, each as its last path segment with the PDF file icon, in the order setUris
 * gives. The adapter is empty until setUris runs, and the list is kept as given.
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近打开的文档列表
 */
public class SPRecentAdapter extends BaseAdapter {
	private final Context context;
	private List<Uri> uris = new ArrayList<Uri>();

	public SPRecentAdapter(Context context) {
		this.context = context;
	}

	public void setUris(List<Uri> uris) {
		// Must not be null, because getCount reads the list's size.
		this.uris = uris;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return uris.size();
	}

	@Override
	public Uri getItem(int position) {
		return uris.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = convertView != null ? (TextView) convertView : new TextView(context);
		textView.setText(uris.get(position).getLastPathSegment());
		textView.setCompoundDrawablesWithIntrinsicBounds(
				SPLayoutUtil.getFileIconDrawable(context, 9), null, null, null);
		int padding = SPLayoutUtil.dip2px(context, 10);
		textView.setPadding(padding, padding, padding, padding);
		textView.setCompoundDrawablePadding(padding);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setBackgroundDrawable(SPLayoutUtil.getFileItemSelector());
		return textView;
	}
}
