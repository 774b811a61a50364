/*
 * Shows an existing annotation in a focusable popup with its author, timestamp and editable text,
 * and reports save, delete and close to listeners the caller sets. The constructor builds the
 * whole popup and show places it on screen. Close and save always end by dismissing the popup
 * through closeAnnotWindow, and delete does so only when the current user wrote the annotation.
 * The three listeners are called without checks, so all must be set before a button is pressed.
 */
package com.almetix.iapppdf.company.annotations;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.pdfservice.Annotation;

public class ShowAnnotContent implements AlmetixConstant, View.OnClickListener {
	protected EditText annotContent;
	protected TextView annotAuthor;
	protected TextView annotModifyTime;
	protected Annotation annotOld = null;
	public Context context;
	protected Button annot_save = null;
	protected Button annot_delete = null;
	protected Button annot_close = null;
	public PopupWindow popupWindow;
	protected View view;
	protected View annotView;
	protected OnSaveAnnotListener saveAnnotListener = null;
	protected OnCloseAnnotListener closeAnnotListener = null;
	protected OnDeleteAnnotListener deleteAnnotListener = null;

	public interface OnSaveAnnotListener {
		void onAnnotSave(Annotation annot);

	}

	public interface OnCloseAnnotListener {
		void onAnnotClose();
	}

	public interface OnDeleteAnnotListener {
		void onAnnotDelete();
	}

	/**
	 * The annotation must be non-null because InitWindow reads its author, time and text at once;
	 * width and height become the popup's size.
	 */
	public ShowAnnotContent(Activity _ctx, int width, int height, Annotation oldAnnot) {
		context = _ctx;
		annotOld = oldAnnot;
		InitWindow(width, height);
	}

	public void InitWindow(int width, int height) {
		
		view = LayoutInflater.from(context).inflate(R.layout.annot_layout, null);
		annotAuthor = (TextView) view.findViewById(R.id.annot_author);
    	annotAuthor.setText(annotOld.getAuthorName());
    	
		annotModifyTime = (TextView) view.findViewById(R.id.annot_modify_time);
		annotModifyTime.setText(annotOld.getCurDateTime());
		
		annotContent = ((EditText) view.findViewById(R.id.annot_text));
		annotContent.setText(annotOld.getAnnoContent());

		Log.d("Kevin", "annotAuthor : " + annotAuthor + " , userName : " + IAppPDFActivity.userName);
		// Annotations by another named author are read-only
		if (!annotAuthor.getText().toString().equals(IAppPDFActivity.userName)) {
			// An empty author name leaves the field enabled, so annotations without an author stay
			// editable by anyone.
			if (!TextUtils.isEmpty(annotAuthor.getText().toString()))
				annotContent.setEnabled(false);
		}
		
		annot_close = (Button)view.findViewById(R.id.annot_close);
		annot_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAnnotWindow();
			}
		});

		annot_save = (Button)view.findViewById(R.id.annot_save);
		annot_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAnnot(annotContent.getText().toString());
			}
		});

		annot_delete = (Button)view.findViewById(R.id.annot_delete);
		annot_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the edit check, an empty author name gets no exemption here: deletion
				// needs an exact match with the current user name, otherwise only a toast appears
				// and the popup stays open.
				if(annotOld.getAuthorName().equals(IAppPDFActivity.userName)){
					deleteAnnot();
				}else{
					Toast.makeText(context, R.string.username_different_del, Toast.LENGTH_LONG).show();
				}
			}
		});
		// The popup is focusable so the text field can take keyboard input, and touches outside it
		// do not dismiss it.
		popupWindow = new PopupWindow(view, width, height);
		// 设置PopupWindow可获得焦点
		popupWindow.setFocusable(true); 
		popupWindow.setOutsideTouchable(false);
	}

	/**
	 * A null parent view is ignored and nothing is shown; x and y are offsets from the centre of
	 * the parent's window.
	 */
	public void show(View parentView, int x, int y) {
		if (parentView != null) {
			annotView = parentView;
			popupWindow.showAtLocation(annotView, Gravity.CENTER, x, y);
			popupWindow.update();
			annotContent.requestFocus();
		}
	}
	
	public void setDeleteBtnGone() {
		if (annot_delete != null) {
			if (annot_delete.getVisibility() == View.VISIBLE) {
				annot_delete.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * The delete listener runs before the close listener, so callers see onAnnotDelete and then
	 * onAnnotClose.
	 */
	private void deleteAnnot() {
		deleteAnnotListener.onAnnotDelete();
		closeAnnotWindow();
	}

	private void saveAnnot(String newContent) {
		// Unchanged text only closes the popup; changed text is written into the same annotation
		// object, its time is restamped to now, and the save listener receives that object.
		if (!newContent.equals(annotOld.getAnnoContent())) {
			annotOld.setAnnoContent(newContent);
			
			long currentDate = System.currentTimeMillis();
			String dataStr = DateFormat.format("yyyy-MM-dd kk:mm:ss", currentDate).toString();
			annotOld.setCurDateTime(dataStr);
			
			saveAnnotListener.onAnnotSave(annotOld);
		}
		closeAnnotWindow();
	}

	private void closeAnnotWindow() {
		// The first call notifies the close listener, dismisses the popup and clears the field, so
		// any later call does nothing and the listener fires only once.
		if (popupWindow != null) {
			closeAnnotListener.onAnnotClose();
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public void setDeleteAnnotListener(OnDeleteAnnotListener delAnnotListener) {
		deleteAnnotListener = delAnnotListener;
	}

	public void setSaveAnnotListener(OnSaveAnnotListener saveAnnotListener) {
		this.saveAnnotListener = saveAnnotListener;
	}

	public void setCloseAnnotListener(OnCloseAnnotListener closeAnnotListener) {
		this.closeAnnotListener = closeAnnotListener;
	}


}
