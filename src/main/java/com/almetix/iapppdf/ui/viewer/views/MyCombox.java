/*
 * Turns a Button into a drop-down chooser. init shows the first string on the button, builds a
 * ListView of all the strings, and adds a dropdown icon. The first click creates and shows a
 * PopupWindow around that list, and later clicks toggle it. Picking a row closes the popup, puts
 * the chosen string on the button, and reports the index to the optional listener. setWidth,
 * setHeight and an Integer tag holding the item count must all be set before init, because init
 * reads them.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.almetix.iapppdf.R;

public class MyCombox extends Button implements View.OnClickListener {
	private View combox;
	private ListView listView;
	private int width;
	private int height;
	private PopupWindow popupwindow;
	/**
	 * May be null. In that case a selection only updates the button text.
	 */
	private ListViewItemClickListener listViewItemClickListener;

	public MyCombox(Context context) {
		super(context);
	}

	public MyCombox(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyCombox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public void init(Context context, String[] content) {
		// 设置该comBox的显示选项（内容为ListView形式）

		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, height);
		this.setLayoutParams(mLayoutParams);

		setOnClickListener(this);

		setData(content);

		listViewAdapter = new ListViewAdapter(context, content);
		combox = LayoutInflater.from(context)
				.inflate(R.layout.combobox, null);
		listView = (ListView) combox.findViewById(R.id.listview);
		// getTag must hold an Integer, or this cast fails.
		int data_length = (Integer)this.getTag();
		if (data_length>5){
			data_length=5;
		}
		// The visible list is capped at five rows, plus 10 pixels. For example, with a height of
		// 40 and a tag of 8, the count becomes 5 and the list is 10 + 40 × 5 = 210 pixels tall.
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10+(height * data_length)));
		// 窗口内添加ListView
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupwindow.dismiss();
				// position indexes the content array passed to init, which is the same array the
				// adapter shows.
				setText(content[position]);
				if (listViewItemClickListener != null){
					listViewItemClickListener.onItemClick(position);
				}
			}
		});
		// 设置下拉图标，setBounds为设置icon的大小
		Drawable drawable1 = context.getResources().getDrawable(R.drawable.icon_dropdown);
		// The icon is drawn at one third of the button width and half of its height.
		drawable1.setBounds(0,0, width/3 ,height/2 );
		this.setCompoundDrawables(null, null, drawable1, null);
	}


	
	public void onClick(View v) {
		// The popup is built on the first click and sized to the width field, so width must be set
		// before the user clicks.
		if (popupwindow == null) {

			popupwindow = new PopupWindow(this.combox, width, ViewGroup.LayoutParams.WRAP_CONTENT);

			// 设置无论焦点在PopupWindow内部还是外部，PopupWindow的外部区域都可以截获点击事件
			popupwindow.setBackgroundDrawable(new BitmapDrawable());
			// 使其聚集：如果不设置，PopupWindow的内容区域将不会接收点击事件
			popupwindow.setFocusable(true);
			// 设置点击到PopupWindow外部区域时使其消失
			popupwindow.setOutsideTouchable(true);
			// 显示PopupWindow
			popupwindow.showAsDropDown(this, 0, 0);
		}else if(popupwindow.isShowing()){
			popupwindow.dismiss();
		}else{
			// 显示PopupWindow
			popupwindow.showAsDropDown(this);
		}
	}

	/**
	 * A null or empty array leaves the button text unchanged.
	 */
	private void setData(String[] data) {
		if (data != null && data.length > 0) {
			setText(data[0]);
			setSingleLine();
		}
	}

	public void setListViewOnClickListener(ListViewItemClickListener listViewItemClickListener){
		this.listViewItemClickListener = listViewItemClickListener;
	}
	/**
	 * Receives the index of the chosen entry in the array given to init.
	 */
	public interface ListViewItemClickListener{
		void onItemClick(int position);
	}
	private ListViewAdapter listViewAdapter;

	class ListViewAdapter extends BaseAdapter {
		private String[] data;
		private Context context;

		public ListViewAdapter(Context context, String[] content) {
			data = content;
			this.context = context;
		}

		@Override
		public int getCount() {
			// A null array gives an empty list instead of failing.
			return data == null ? 0 : data.length;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textview = null;
			// Only new rows are styled. Rows height tall match the per-row size used for the list
			// height in init. Recycled rows keep their style, and only their text is set below.
			if (convertView == null) {
				textview = new TextView(context);
				textview.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
				textview.setGravity(Gravity.CENTER);
				// 字体颜色
				textview.setTextColor(Color.BLACK);
				// 只显示一行
				textview.setSingleLine();
				// 缩放字体
				textview.setTextSize(getTextSize());
			} else {

				textview = (TextView) convertView;
			}

			textview.setText(data[position]);
			return textview;
		}
	}

	public void setWidth(int mWidth) {
		this.width = mWidth;
	}

	public void setHeight(int mHeight) {
		this.height = mHeight;
	}

}
