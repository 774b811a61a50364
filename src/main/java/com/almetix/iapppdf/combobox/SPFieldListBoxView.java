/*
 * Shows a form field's choices as a ListView laid over the page, placed under the field for a
 * combo box and on top of it for a list box. The constructor reads the field's value and
 * rectangle, then setupViews maps that rectangle into view coordinates, builds the adapter and
 * sets the list's margins less the page scroll. Clicking an item writes the chosen string into the
 * field and refreshes the document page and the page view; for a list box it then asks the close
 * listener to close. A touch outside the field also asks the listener to close. onMeasure and
 * onLayout give every child the full size of this view.
 */
package com.almetix.iapppdf.combobox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPField;
import com.sydanor.pdf.core.SPFieldInfo;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;

public class SPFieldListBoxView extends ViewGroup {

	private static final String TAG = "SPListBoxView";

	private Context context;
	private ListView listView;
	private SPComboBoxAdapter adapter;
	private RelativeLayout layout;
	/**
	 * Starts as an empty array so it is never null, because setData replaces it only with a
	 * nonempty array.
	 */
	private String[] values = new String[0];
	/**
	 * Stays -1 until setupViews runs, after which findSelectedIndex has stored a value of 0 or
	 * more.
	 */
	private int selectedIndex = -1;
	private ListBoxCloseListener closeListener;

	private SPView pageView;
	private SPDocument document;
	private SPField field;
	/**
	 * Captured once in the constructor and only logged on item clicks.
	 */
	private String lastValue;
    private SPRect rect;
	private SPFieldInfo fieldInfo;
	private RectF fieldRect;

	public SPFieldListBoxView(Context context, SPView pageView,
			SPDocument docView, SPField field) {
		super(context);
		this.context = context;
		this.pageView = pageView;
		this.document = docView;
		this.field = field;
		this.lastValue = field.getValue();
		this.rect = field.getRect();
		setupViews();
	}

	@SuppressLint("InflateParams")
	private void setupViews() {
		// point1 takes (llx, ury) and point2 takes (urx, lly), so after mapping they become the
		// left-top and right-bottom corners of the RectF.
		float[] point1 = new float[2];
		float[] point2 = new float[2];
		point1[0] = rect.llx;
		point1[1] = rect.ury;
		point2[0] = rect.urx;
		point2[1] = rect.lly;
		pageView.coordinateUserToView(field.getPageIndex(), point1);
		pageView.coordinateUserToView(field.getPageIndex(), point2);
		fieldRect = new RectF(point1[0], point1[1], point2[0], point2[1]);
		Log.d(TAG, "====mFieldViewRect:(" + fieldRect.left + ", " + fieldRect.top + ", " + fieldRect.right + ", " + fieldRect.bottom + ")");
		// Must run before the adapter is built; when the field has no choices, values stays empty
		// and the adapter shows no rows.
		setData(field.getComboxContent());
		adapter = new SPComboBoxAdapter(context, this.values);
		// This must follow setData, because findSelectedIndex scans values.
		this.selectedIndex = findSelectedIndex(field.getValue());
		fieldInfo = field.getFieldInfo();
		Log.d(TAG, "====ListBox fontSize:" + fieldInfo.mFontsize);
		adapter.setFontSize(fieldInfo.mFontsize);
		adapter.setSelectId(selectedIndex);

		layout = new RelativeLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		this.listView = new ListView(context);

		// For types other than COMBOX and LISTBOX both stay 0, and the list gets a zero size.
		int width = 0;
		int height = 0;
		if(field.getType() == SPFields.FieldType.COMBOX.ordinal()) {
			width = (int)fieldRect.width();
			height = LayoutParams.WRAP_CONTENT;
		} else if(field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
			width = (int)fieldRect.width();
			height = (int)fieldRect.height();
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		if(field.getType() == SPFields.FieldType.COMBOX.ordinal()) {
			// The margin is the field's view position less the page scroll, e.g. fieldRect.left
			// 300 with scrollX 100 gives a left margin of 200; for a combo box the top is the
			// field's bottom, so the list opens below the field.
			params.setMargins((int) fieldRect.left - pageView.getScrollX(), (int) fieldRect.bottom - pageView.getScrollY(), 0, 0);
		} else if(field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
			// A list box starts at the field's top and has the field's own height, so it covers
			// the field.
			params.setMargins((int) fieldRect.left - pageView.getScrollX(), (int) fieldRect.top - pageView.getScrollY(), 0, 0);
		}
		listView.setLayoutParams(params);
		listView.setCacheColorHint(Color.BLACK);
		listView.setFadingEdgeLength(0);
		listView.setPadding(SPLayoutUtil.dip2px(context, 2), 0,
				SPLayoutUtil.dip2px(context, 2), 0);
		listView.setBackgroundDrawable(SPLayoutUtil.getListBoxBG(context));

		layout.addView(listView);

		addView(layout);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// When document is null the field is left unchanged, but the adapter is still
				// notified and a list box still closes.
				if (document != null) {
					Log.d(TAG, "====mLastFieldValue: " + lastValue);
					Log.d(TAG, "====select data: " + values[position]);
					// position indexes the same array the adapter shows, so the clicked row and
					// the stored value match.
					field.setValue(values[position]);
					document.refreshPage(field.getPageIndex(), false);
					pageView.refresh(field.getPageIndex());
				}
				adapter.notifyDataSetChanged();
				// A combo box stays open after a choice; only a touch outside the field closes it.
				if (field.getType() == SPFields.FieldType.LISTBOX.ordinal()) {
					// listview关闭
					if (closeListener != null)
						closeListener.closeListBox();
				}
			}
		});
	}

	public void setCloseListBoxListener(ListBoxCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event goes to super first, but this method returns true in every case, so the
		// overlay takes every touch.
		super.onTouchEvent(event);
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// fieldRect includes the page scroll, so the touch is shifted by the same scroll the
			// list margins use; a touch inside the field itself does not close the list.
			if (!fieldRect.contains(x + pageView.getScrollX(), y + pageView.getScrollY())) {
				// listview关闭
				if (closeListener != null) {
					closeListener.closeListBox();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Returns the last index whose text equals tempStr, or 0 when nothing matches or values is
	 * empty, e.g. {"A","B","A"} with "A" gives 2; tempStr must not be null while values is
	 * nonempty, since String.compareTo throws on null.
	 */
	private int findSelectedIndex(String tempStr) { // 查找出当前value对应在values中的索引
		int tempIndex = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i].compareTo(tempStr) == 0) {
				tempIndex = i;
			}
		}
		return tempIndex;
	}

	/**
	 * Null or empty data leaves the current array in place.
	 */
	private void setData(String[] data) { // 一开始就告知values有哪些可选值
		if (data != null && data.length > 0) {
			this.values = data;
		}
	}

	/**
	 * Called to ask the owner to close the list; this view never removes itself.
	 */
	public interface ListBoxCloseListener {
		void closeListBox();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child is made visible and laid out to fill this view, and the list's position comes
		// only from its margins inside the RelativeLayout.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			view.setVisibility(View.VISIBLE);
			view.layout(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child is measured with this view's own specs, so the RelativeLayout can fill the
		// whole overlay.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
