/*
 * Loads native libraries at most once per process. load() loads the PDF engine library and then
 * its JNI bridge, and loadOFDSo() loads three OFD libraries on its own. Each method sets its flag
 * only after all of its loads succeed. A failure is logged and rethrown as a RuntimeException, so
 * a later call tries all of its loads again.
 */
package com.sydanor.pdf.core;

import android.util.Log;

public final class SPJNIInitializer {
    private static final String LOG_TAG = "SPJNIInitializer";
    private static boolean initialized = false;
    private static boolean ofdInitialized = false;

    public static void load() {
        if (initialized) {
            return;
        }

        try {

            // The engine library is loaded before the JNI bridge, in this fixed order.
            System.loadLibrary("istylepdfengine");
            System.loadLibrary("istylepdfengine-jni");

            initialized = true;
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Native library cannot be loaded: ", e);
            throw new RuntimeException(e);
        }

    }

    public static void loadOFDSo() {
        if (ofdInitialized) {
            return;
        }

        try {
            /*加载3个OFD so*/
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("KGDoc.Fix");
            System.loadLibrary("oes");
            ofdInitialized = true;

        } catch (Throwable e) {
            Log.e(LOG_TAG, "Native library cannot be loaded: ", e);
            throw new RuntimeException(e);
        }
    }

    public native static boolean nativeJNICopyRight(String companyId,String companyName);
}
