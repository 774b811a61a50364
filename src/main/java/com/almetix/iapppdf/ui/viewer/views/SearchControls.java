/*
 * A search bar inflated from a layout and hidden at first. The previous and next buttons pass the
 * text field's contents to the SearchListener, with "true" or "false" as the reverse argument, and
 * the close button calls onSearchCloseListener. setSearchListener must be called before any button
 * is tapped, because the click handlers call the listener directly. Making the bar visible moves
 * focus to the text field.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;

public class SearchControls extends LinearLayout {

	public SearchControls(IAppPDFActivity parent) {
		super(parent);
		// This calls the override below before m_edit is assigned; that works only because GONE
		// skips the branch that uses m_edit.
		setVisibility(View.GONE);
		setOrientation(VERTICAL);

		LayoutInflater.from(parent).inflate(R.layout.seach_controls, this, true);
		m_closeButton = (ImageButton) findViewById(R.id.search_controls_close);
		m_prevButton = (ImageButton) findViewById(R.id.search_controls_prev);
		m_nextButton = (ImageButton) findViewById(R.id.search_controls_next);
		m_edit = (EditText) findViewById(R.id.search_controls_edit);
		m_prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous sends "true" as the reverse argument; next sends "false".
				search.onSearchListener(m_edit.getEditableText().toString(), "true");
			}
		});
		m_nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.onSearchListener(m_edit.getEditableText().toString(), "false");

			}
		});
		m_closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.onSearchCloseListener();
			}
		});
	}

	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE) {
			m_edit.requestFocus();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Gives the text field's height only, not the height of the whole bar; it is 0 before layout.
	 */
	public int getActualHeight() {
		return m_edit.getHeight();
	}

	public void setSearchListener(SearchListener sl) {
		search = sl;
	}

	private final EditText m_edit;
	private final ImageButton m_prevButton;
	private final ImageButton m_nextButton;
	private final ImageButton m_closeButton;

	private SearchListener search;

	public interface SearchListener {
		public void onSearchListener(String text, String reverse);

		public void onSearchCloseListener();
	}
}
