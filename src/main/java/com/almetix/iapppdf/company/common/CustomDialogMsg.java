/*
 * Wraps a non-cancelable AlertDialog whose title comes from resources, with a caller-given message
 * and an inflated custom layout. showDialog must run before getDialog or getView return anything
 * but null.
 */
package com.almetix.iapppdf.company.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.almetix.iapppdf.R;

public class CustomDialogMsg implements AlmetixConstant {

	private final Context context; 
    private Dialog dialog; 
    private View view; 
    private final int layoutID; 

    public CustomDialogMsg(Context context, int layouId) {
        this.context = context; 
        this.layoutID = layouId; 
    }

    public Dialog getDialog() {
        return dialog; 
    }

    public View getView() {
        return view;
    }

    /**
     * Each call inflates a fresh view and builds a new dialog, replacing the references held from
     * any earlier call.
     */
    public void showDialog(String messageString) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(messageString);
        builder.setTitle(context.getString(R.string.dialog_title));
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(layoutID, null);
        builder.setView(view); 
        dialog = builder.create();
        // Because the dialog is not cancelable, the back button will not close it, so callers must
        // call dismiss.
        dialog.setCancelable(false); 
        dialog.show(); 
    }

    public void dismiss() {
        // The guard covers dismiss being called before showDialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
