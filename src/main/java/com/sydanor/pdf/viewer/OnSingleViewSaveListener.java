package com.sydanor.pdf.viewer;

/**
 * Callback when some events occur happened in single view mode.
 * 
 */
public interface OnSingleViewSaveListener {

	/**
	 * A callback when saving the pdf file.
	 * 
	 * @return Whether to save the file.
	 */
	public boolean onSingleViewSave();

	/**
	 * A callback to check whether the pdf file can be saved.
	 * 
	 * @return Whether the file can be saved.
	 */
	boolean canSave();
}
