/*
 * The PIN dialog starts the controller's read, and the controller answers later through a Handler,
 * not through a return value. So the container list appears only after a LOADCERTINFOFINISH
 * message arrives, and a refused PIN or a missing key ends in a short Toast instead. Set the
 * listener before the user taps a container; with no listener, the tap only closes the list.
 */
package com.almetix.iapppdf.company.signature;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.almetix.iapppdf.R;
import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;

import java.util.List;

/**
 * Asks for the K5 key's PIN, reads the key's certificate containers (CertInfoController) and
 * lists them; the container tapped goes to the listener. A missing key or a refused PIN is told.
 */
public class CertInfoDialog {

	private final Context context;
	private final CertInfoController controller;
	private CertItemClickInterface listener;

	public interface CertItemClickInterface {
		void onItemClick(SOF_K5AppLib app, String containerName);
	}

	public CertInfoDialog(Context context) {
		this.context = context;
		// The Handler is tied to the main looper, so the Toasts and the list dialog run on the UI
		// thread whichever thread the controller posts from. Any other message code is ignored.
		this.controller = new CertInfoController(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CertInfoController.LOADCERTINFOFINISH) {
					showContainers();
				} else if (msg.what == CertInfoController.LOGINFAILED) {
					Toast.makeText(CertInfoDialog.this.context, R.string.keyLoginFailed, Toast.LENGTH_SHORT).show();
				} else if (msg.what == CertInfoController.LOADKEYFAILED) {
					Toast.makeText(CertInfoDialog.this.context, R.string.keyNotFound, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public void setOnItemClickListener(CertItemClickInterface listener) {
		this.listener = listener;
	}

	public void getKeyCertList() {
		final EditText pin = new EditText(context);
		// Digits only, masked as a password.
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		new AlertDialog.Builder(context).setTitle("PIN").setView(pin).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The PIN goes as typed, an empty entry included; the outcome comes back
						// through the Handler.
						controller.startGetKeyCertList("", pin.getText().toString());
					}
				}).show();
	}

	private void showContainers() {
		// The click reads the same list object that fills the dialog, so which maps straight to
		// containers.get(which).
		final List<String> containers = controller.getContainerList();
		new AlertDialog.Builder(context).setItems(containers.toArray(new String[containers.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onItemClick(controller.getSOF_K5AppLib(), containers.get(which));
				}
			}
		}).show();
	}
}
