/*
 * Exposes KGBase64's setBase64Table under two names, setAlphabet and init, and each passes the
 * alphabet text straight through.
 */
package com.almetix.commonrequestauthority;

import com.sydanor.pdf.core.kgsignature.KGBase64;

class Base64Codec extends KGBase64 {

	public void setAlphabet(String alphabet) {
		setBase64Table(alphabet);
	}

	public void init(String alphabet) {
		setBase64Table(alphabet);
	}
}
