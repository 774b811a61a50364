package com.sydanor.pdf.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for loading the native PDF engine istylepdfengine and the OFD libraries: the shadows
 * beside this file serve their natives, so nothing is loaded. nativeJNICopyRight has no shadow.
 */
@Implements(SPJNIInitializer.class)
public class ShadowSPJNIInitializer {

    @Implementation
    protected static void load() {
    }

    @Implementation
    protected static void loadOFDSo() {
    }
}
