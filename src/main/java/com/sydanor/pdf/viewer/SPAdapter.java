/*
 * Implemented by adapters to report which AdapterType layout they use.
 */
package com.sydanor.pdf.viewer;

public interface SPAdapter {
	 AdapterType getAdapterType();
}
