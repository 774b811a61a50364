/*
 * Wraps a native link-destination handle and reads the destination's type, target page index, zoom
 * and target rectangle through native calls. The handle is stored as given, and this class has no
 * method that releases it.
 */
package com.sydanor.pdf.core;

public final class SPDestination {

    public enum DestType {
		NONE,
		GOTO,
		URI,
		LAUNCH,
		NAMED,
		GOTOR
	}

	private static final String LOG_TAG = "SPDestination";
	public static float DEST_USE_DEFAULT = -999999;
	private long mDestHandle;

	public SPDestination(long dest) {
		mDestHandle = dest;
	}

    public int getType() {
        return nativeDestGetType(mDestHandle);
    }

	public int getGotoPageIndex() {
		return nativeDestGotoPage(mDestHandle);
	}

    public float getGotoPageZoom() {
        return nativeDestGotoPageZoom(mDestHandle);
    }

    /**
     * The native call fills four floats that go to SPRect in index order 0 to 3, and its return
     * value is ignored. If the native side leaves the array untouched, the result is a rectangle
     * of all zeros.
     */
    public SPRect getGotoPageRect() {
        float[] rect = new float[4];
        nativeDestGotoPageRect(mDestHandle, rect);
        return new SPRect(rect[0], rect[1], rect[2], rect[3]);
	}

	public native int nativeDestGetType(long dest);
	public native int nativeDestGotoPage(long dest);
	public native float nativeDestGotoPageZoom(long dest);
	public native long nativeDestGotoPageRect(long dest, float[] rect);

}
