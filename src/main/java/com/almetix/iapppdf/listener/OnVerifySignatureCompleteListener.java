/*
 * Callback reporting the verification outcome, an error message and a count.
 */
package com.almetix.iapppdf.listener;

public interface OnVerifySignatureCompleteListener {
	public void onVerifySignature(boolean success,String errorMsg,int count);
}
