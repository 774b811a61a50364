/*
 * Builds a popup from annot_layout around one Annotation, hides the text field and shows a sound
 * button. A sound file path under FILEDIR_PATH/tempsounds is derived from the annotation's unType,
 * or from a new recording, and is passed to the close and delete listeners. The save, close and
 * delete listeners must be set before their buttons are used, because they are called without null
 * checks. Closing stops a running recording, calls the close listener once and releases the popup,
 * so show must not be called after that.
 */
package com.almetix.iapppdf.company.annotations;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.iapppdf.PlaySound;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.RecordSound;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.pdfservice.Annotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The sound annotation window: a new annotation (empty business type) records, an existing one
 * plays its sound; save hands the recording on, delete is for the author only.
 */
public class ShowAnnotSound implements AlmetixConstant {
	/**
	 * Recording writes its unType and sound data in place, and save hands this same object to the
	 * listener.
	 */
	protected Annotation annotOld = null;
	public Context context;
	protected Button annot_sound = null;
	protected Button annot_delete = null;
	public PopupWindow popupWindow;
	protected RecordSound recordSound = null;
	/**
	 * Empty until a sound applies: it is set from unType for an existing annotation or to a new
	 * recording's path, and the listeners receive it as it stands.
	 */
	protected String filePath = "";
	protected OnSaveAnnotListener saveAnnotListener = null;
	protected OnCloseAnnotListener closeAnnotListener = null;
	protected OnDeleteAnnotListener deleteAnnotListener = null;

	public interface OnSaveAnnotListener {
		void onAnnotSave(Annotation annot);
	}

	public interface OnCloseAnnotListener {
		void onAnnotClose(String filePath);
	}

	public interface OnDeleteAnnotListener {
		void onAnnotDelete(String filePath);
	}

	public ShowAnnotSound(Activity _ctx, int width, int height, Annotation oldAnnot) {
		context = _ctx;
		annotOld = oldAnnot;
		View view = LayoutInflater.from(context).inflate(R.layout.annot_layout, null);
		((TextView) view.findViewById(R.id.annot_author)).setText(annotOld.getAuthorName());
		((TextView) view.findViewById(R.id.annot_modify_time)).setText(annotOld.getCurDateTime());
		view.findViewById(R.id.annot_text).setVisibility(View.GONE);
		// Decided once and captured by the click listener, so the button keeps recording even
		// after a recording sets unType.
		final boolean isNew = TextUtils.isEmpty(annotOld.getUnType());
		if (!isNew) {
			// For example, unType "a1.raw" gives FILEDIR_PATH/tempsounds/a1.raw.
			filePath = FILEDIR_PATH + "/tempsounds/" + annotOld.getUnType();
		}
		annot_sound = (Button) view.findViewById(R.id.annot_sound);
		annot_sound.setVisibility(View.VISIBLE);
		annot_sound.setText(isNew ? R.string.sound_record : R.string.sound_play);
		annot_sound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNew) {
					record();
				} else {
					play();
				}
			}
		});
		view.findViewById(R.id.annot_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without sound data, because nothing was recorded or the write failed, save just
				// closes without calling the save listener.
				if (annotOld.getSoundData() != null) {
					saveAnnotListener.onAnnotSave(annotOld);
				}
				closeAnnotWindow();
			}
		});
		annot_delete = (Button) view.findViewById(R.id.annot_delete);
		annot_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an author whose name equals the viewer's current userName may delete;
				// anyone else gets a toast, and the window stays open.
				if (annotOld.getAuthorName().equals(IAppPDFActivity.userName)) {
					deleteAnnotListener.onAnnotDelete(filePath);
					closeAnnotWindow();
				} else {
					Toast.makeText(context, R.string.username_different_del, Toast.LENGTH_LONG).show();
				}
			}
		});
		view.findViewById(R.id.annot_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAnnotWindow();
			}
		});
		popupWindow = new PopupWindow(view, width, height);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
	}

	/**
	 * First click starts recording into tempsounds, the second stops it; the recording is kept
	 * (file, name as business type, raw data) when RecordSound reports its end (message 8).
	 */
	private void record() {
		if (recordSound == null) {
			// Joins the author's name and the current time in milliseconds, so author "x" at 1000
			// gives x1000.raw.
			filePath = FILEDIR_PATH + "/tempsounds/" + annotOld.getAuthorName() + System.currentTimeMillis() + ".raw";
			// Bound to the main looper, so the field reset and the annotation changes run on the
			// UI thread.
			recordSound = new RecordSound(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					final RecordSound ended = recordSound;
					// Cleared on any message, so the next click starts a fresh recording; the
					// local keeps the ended recorder for its data.
					recordSound = null;
					if (msg.what == 8 && ended.getRawData() != null) {
						File file = new File(filePath);
						// Creates tempsounds if it is missing; a directory that cannot be made
						// surfaces as an IOException when the file is opened.
						file.getParentFile().mkdirs();
						try (FileOutputStream out = new FileOutputStream(file)) {
							out.write(ended.getRawData());
						} catch (IOException e) {
							// On a write failure the annotation is left unchanged, so save does
							// not report it.
							return;
						}
						// Only the file name goes into unType; the directory is rebuilt from
						// FILEDIR_PATH when the annotation is opened again.
						annotOld.setUnType(file.getName());
						annotOld.setSoundData(ended.getRawData());
					}
				}
			});
			recordSound.startRecord(filePath);
			annot_sound.setText(R.string.sound_stop);
		} else {
			// The field stays set until RecordSound sends its end message, so another click before
			// then calls stopRecord again.
			recordSound.stopRecord();
			annot_sound.setText(R.string.sound_record);
		}
	}

	private void play() {
		// Nothing plays when the annotation carries no sound data.
		if (annotOld.getSoundData() != null) {
			new PlaySound().play(annotOld.getSoundData());
		}
	}

	public void show(View parentView, int x, int y) {
		if (parentView != null) {
			// x and y offset the popup from the centre of the window that holds parentView, and a
			// null parent shows nothing.
			popupWindow.showAtLocation(parentView, Gravity.CENTER, x, y);
			popupWindow.update();
		}
	}

	public void setDeleteBtnGone() {
		// Hides delete for every user, overriding the author check.
		annot_delete.setVisibility(View.GONE);
	}

	private void closeAnnotWindow() {
		if (popupWindow != null) {
			// The recording's end message may still write the file and fill the annotation after
			// the window has gone.
			if (recordSound != null) {
				recordSound.stopRecord();
			}
			closeAnnotListener.onAnnotClose(filePath);
			popupWindow.dismiss();
			// Nulled so that a second close does nothing and the close listener runs only once.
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
