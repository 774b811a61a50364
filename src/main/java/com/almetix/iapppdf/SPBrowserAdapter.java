/*
 * Lists one directory for a file browser. setCurrentDirectory rereads the entries that pass the
 * filter, sorts them, puts the parent directory on top and tells the list to refresh.
 * setCurrentDirectory must run before rows are drawn, because getView reads the current directory.
 * The parent row shows as "..".
 */
package com.almetix.iapppdf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.almetix.iapppdf.util.SPLayoutUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地文件列表：上一级目录在前，然后是目录，再是文件，各按名称排序
 */
public class SPBrowserAdapter extends BaseAdapter {
	private final Context context;
	private final FileFilter filter;
	private File currentDirectory;
	private final List<File> files = new ArrayList<File>();

	public SPBrowserAdapter(Context context, FileFilter filter) {
		this.context = context;
		this.filter = filter;
	}

	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
		files.clear();
		// listFiles returns null when the directory cannot be read or is not a directory; the list
		// then holds only the parent row, if there is one.
		File[] list = currentDirectory.listFiles(filter);
		if (list != null) {
			files.addAll(Arrays.asList(list));
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					// Directories come before files whatever their names, and within each group
					// names compare ignoring case, so "b.pdf" sorts before "C.pdf".
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		// A root directory has no parent, so no ".." row is added there.
		if (currentDirectory.getParentFile() != null) {
			files.add(0, currentDirectory.getParentFile());
		}
		notifyDataSetChanged();
	}

	public File getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = convertView != null ? (TextView) convertView : new TextView(context);
		File file = files.get(position);
		// Checks the position too, so only the row at 0 that is the parent gets the ".." label.
		boolean isParent = position == 0 && file.equals(currentDirectory.getParentFile());
		textView.setText(isParent ? ".." : file.getName());
		// 0 is the folder icon, 9 the PDF file icon.
		textView.setCompoundDrawablesWithIntrinsicBounds(
				SPLayoutUtil.getFileIconDrawable(context, file.isDirectory() ? 0 : 9), null, null, null);
		int padding = SPLayoutUtil.dip2px(context, 10);
		textView.setPadding(padding, padding, padding, padding);
		textView.setCompoundDrawablePadding(padding);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setBackgroundDrawable(SPLayoutUtil.getFileItemSelector());
		return textView;
	}
}
