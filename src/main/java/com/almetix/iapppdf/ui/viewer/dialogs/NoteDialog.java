/*
 * Shows annotations as plain text rows in a dialog titled with subType. updateView fills the rows,
 * and a tap closes the dialog and asks the controller to jump to that annotation's page.
 */
package com.almetix.iapppdf.ui.viewer.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.iapppdf.ui.viewer.ViewerActivityController;
import com.almetix.pdfservice.Annotation;

import java.util.ArrayList;

/**
 * Lists the document's annotations (author, content, page); a tap goes to the annotation's page.
 */
public class NoteDialog extends Dialog {

	private final ViewerActivityController controller;
	private final ArrayAdapter<String> adapter;
	/**
	 * Kept in step with the adapter's rows so a row's position indexes the same annotation;
	 * updateView clears and refills both together.
	 */
	private final ArrayList<Annotation> annotations = new ArrayList<Annotation>();

	public NoteDialog(IAppPDFActivity activity, ViewerActivityController controller, String subType) {
		super(activity);
		this.controller = controller;
		setTitle(subType);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// getPageNo is text counting from 1, while the controller's pages count from 0, so
				// page "3" goes to index 2.
				NoteDialog.this.controller.jumpToPage(Integer.parseInt(annotations.get(position).getPageNo()) - 1, 0, 0, true);
			}
		});
		setContentView(list);
	}

	public void updateView(ArrayList<Annotation> list) {
		annotations.clear();
		adapter.clear();
		for (Annotation a : list) {
			annotations.add(a);
			adapter.add(a.getAuthorName() + ": " + a.getAnnoContent() + " (" + a.getPageNo() + ")");
		}
	}
}
