/*
 * Callback for a tapped signature, with one method for PDF annotations and one for OFD signatures.
 */
package com.almetix.iapppdf.listener;

import com.sydanor.pdf.core.SPAnnotation;
import com.almetix.ireader.core.KgOfdSignature;

/**
 * 页签章 点击监听器
 */
public interface OnClickSignatureListener {
	public void onClickSignature(SPAnnotation signatureAnnot);
	public void onClickOFDSignature(KgOfdSignature kgOfdSignature);
}
