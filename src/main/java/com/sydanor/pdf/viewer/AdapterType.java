/*
 * Three constants naming the layout kind that SPAdapter implementations report.
 */
package com.sydanor.pdf.viewer;

enum AdapterType {
	SINGLE, CONTINUE, REFLOW;
}
