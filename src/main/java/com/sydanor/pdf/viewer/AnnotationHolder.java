/*
 * Pairs an SPAnnotation with a change kind, UPDATE or DELETE, both replaceable by setters;
 * getStatusCode reports the kind as its enum ordinal, so UPDATE is 0 and DELETE is 1.
 */
package com.sydanor.pdf.viewer;

import com.sydanor.pdf.core.SPAnnotation;

public class AnnotationHolder {
	enum ChangeType {
		UPDATE, DELETE
	}

	private ChangeType status;
	private SPAnnotation annotation;

	public AnnotationHolder(SPAnnotation annot, ChangeType status) {
		this.status = status;
		this.annotation = annot;
	}

	public SPAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(SPAnnotation annot) {
		this.annotation = annot;
	}

	public int getStatusCode() {
		return status.ordinal();
	}

	public void setStatus(ChangeType status) {
		this.status = status;
	}
}
