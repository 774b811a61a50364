/*
 * Callback reporting whether a seal insertion succeeded and on which page index.
 */
package com.almetix.iapppdf.listener;

public interface OnInsertKGSealCompleteListener {
	public void onResult(boolean success,int pageIndex);
}
