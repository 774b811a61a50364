/*
 * Makes KGBase64 available in this package under the name Base64, adding no members of its own.
 */
package com.almetix.commonrequestauthority;

import com.sydanor.pdf.core.kgsignature.KGBase64;

class Base64 extends KGBase64 {
}
