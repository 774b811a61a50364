/*
 * Wraps one native form-field handle. Fields form a linked list walked with getNext(), and each
 * call returns a new wrapper. Most methods pass the handle straight to native code. The flag
 * helpers read the field flags and write them back with one extra bit set, which keeps the other
 * bits. getFieldInfo() fills an SPFieldInfo once and caches it in mInfo. After delete(), the
 * handle is 0, and any later call passes 0 to native code.
 */
package com.sydanor.pdf.core;

public final class SPField {

	private long mNativeField;
	/**
	 * Public cache filled by the first getFieldInfo() call. It is not shared between wrappers,
	 * because each getNext() creates a fresh SPField.
	 */
	public SPFieldInfo mInfo;

    public SPField(long field) {
        mNativeField = field;
    }

	/**
	 * 获取字段句柄
	 * 
	 * @return long型 字段句柄
	 */
	public long getHandle(){
		return mNativeField;
	}

    /**
     * The handle is zeroed so this wrapper no longer refers to the deleted native field.
     */
    public void delete() {
        nativeFieldDelete(mNativeField);
        mNativeField = 0;
    }

    /**
     * Returns null at the end of the list. Every call allocates a new wrapper, even for the same
     * native field.
     */
    public SPField getNext() {
        long next = nativeFieldNext(mNativeField);
        if (next != 0) {
            return new SPField(next);
        } else {
            return null;
        }
    }

    public int getFlags() {
        return nativeFieldGetFlags(mNativeField);
    }

    public SPRect getRect() {
        float[] rect = new float[4];
        nativeFieldGetRect(mNativeField, rect);
        return new SPRect(rect[0], rect[1], rect[2], rect[3]);
    }

    public long getType() {
        return nativeFieldGetType(mNativeField);
    }

    public String getName() {
        return nativeFieldGetName(mNativeField);
    }

    public String getAlternateName() {
        return nativeFieldGetAlternateName(mNativeField);
    }

    public String getMappingName() {
        return nativeFieldGetMappintName(mNativeField);
    }

    public String getValue() {
        return nativeFieldGetValue(mNativeField);
    }

    public long setValue(String value) {
        return nativeFieldSetValue(mNativeField, value);
    }

    /**
     * The new SPSignature receives both the field handle and the signature handle. The method
     * returns null when the native create returns 0.
     */
    public SPSignature createSignature() {
        long sig = nativeFieldCreateSig(mNativeField);
        if (sig != 0) {
            return new SPSignature(mNativeField, sig);
        } else {
            return null;
        }
    }

    public long setName(String name) {
        return nativeFieldSetName(mNativeField, name);
    }

    /**
     * A null result means the field holds no signature, which is how SPFields detects unsigned
     * signature fields.
     */
    public SPSignature getSignature() {
        long sig = nativeFieldGetSignature(mNativeField);
        if (sig != 0) {
            return new SPSignature(mNativeField, sig);
        } else {
            return null;
        }
    }

    public int getPageIndex() {
        return  nativeFieldGetPageIndex(mNativeField);
    }

    /**
     * Bit 0 (value 1) of the field flags marks the field read-only.
     */
    public boolean isReadOnly() {
        int Ff = nativeFieldGetFlags(mNativeField);
        return ((Ff & 1) == 1);
    }

    public void checkButtonState() {
        nativeFieldCheckBtn(mNativeField);
    }

    public long clearSignature() {
        return nativeFieldClearSignature(mNativeField);
    }
    /**
     * Returns null, not an empty array, when the option count is zero or negative. Otherwise each
     * option is fetched by index; for example, a count of 3 reads indexes 0, 1 and 2.
     */
    public String[] getComboxContent() {
        int strLen = nativeFieldGetOptLen(mNativeField);
        if (strLen > 0) {
			String[] optStr = new String[strLen];

            for (int i = 0; i < strLen; i++) {
                optStr[i] = nativeFieldGetOptString(mNativeField, i);
			}

            return optStr;
		}
        return null;
	}

    /**
     * The info is filled only on the first call, and the native return value is ignored. Later
     * calls return the same object, even after the field changes.
     */
    public SPFieldInfo getFieldInfo() {
		if (mInfo == null) {
			mInfo = new SPFieldInfo();
            nativeFieldGetWidgetInfo(mNativeField, mInfo);
		}
		
		return mInfo;
	}

	/**
	 * Reads the flags and ORs in bit 0, so the other flag bits are preserved.
	 */
	public void setReadOnly() {
        int Ff = nativeFieldGetFlags(mNativeField);
        nativeFieldSetFlags(mNativeField, Ff | 1);
    }

    public String getDefaultAppearance() {
        return nativeFieldGetDA(mNativeField);
    }

    public void setDefaultAppearance(String da) {
        nativeFieldSetDA(mNativeField, da);
    }

    /**
     * Sets bit 12 (value 4096) while keeping the other flags; for example, flags 1 become 4097.
     */
    public void setMulitiline() {
        int Ff = nativeFieldGetFlags(mNativeField);

        nativeFieldSetFlags(mNativeField, Ff | (1 << 12));
    }

    public boolean isMulitiline() {
        int Ff = nativeFieldGetFlags(mNativeField);
        // Tests the same bit 12 that setMulitiline sets.
        if ((Ff & (1 << 12)) == (1 << 12)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the widget flags, not the field flags. The field counts as invisible when bit 0 (1) or
     * bit 1 (2) is set; for example, 2 gives true and 4 gives false.
     */
    public boolean isInvisible() {
        int f = nativeFieldGetWidgetFlags(mNativeField);
        if ((f & 0x01) == 1 || (f & 0x02) == 0x02) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Passes the string to the native private-data setter, which getISP reads back as bytes.
	 */
	public void setISP(String kgproperty) {
		nativeFieldSetPrivateData(mNativeField, kgproperty);
	}

	/**
	 * 获取ISP
	 */
	public byte[] getISP() {
		return nativeFieldGetPrivateData(mNativeField);
	}

	/**
	 * 获取KG私有数据
	 */
	public byte[] getKGProperty() {
		return nativeFieldGetKGProperty(mNativeField);
	}

	public native long nativeFieldNext(long field);
	public native int nativeFieldGetFlags(long field);
	public native long nativeFieldGetRect(long field, float[] rect);
	public native long nativeFieldGetType(long field);
	public native String nativeFieldGetName(long field);
	public native String nativeFieldGetAlternateName(long field);
	public native String nativeFieldGetMappintName(long field);
	public native String nativeFieldGetValue(long field);
	public native long nativeFieldSetValue(long field, String value);
	public native long nativeFieldCreateSig(long field);
	public native long nativeFieldSetName(long field, String name);
	public native long nativeFieldGetSignature(long field);
	public native int nativeFieldGetPageIndex(long field);

    public native long nativeFieldDelete(long field);
    public native long nativeFieldCheckBtn(long field);
    /**
     *清除签名
     */
    public native long nativeFieldClearSignature(long field);
    public native int nativeFieldGetOptLen(long field);
    public native String nativeFieldGetOptString(long field, int index);
    public native long nativeFieldGetWidgetInfo(long field, SPFieldInfo info);
    /**
     *设置域的标识
     */
    public native long nativeFieldSetFlags(long field, int flags);

	/**
	 * 获取文本域的默认属性
	 * 
	 * @return String DA 参数的值
	 */
	public native String nativeFieldGetDA(long field);

	/**
	 * 设置文本域的默认属性
	 */
	public native long nativeFieldSetDA(long field, String da);
	
	/**
	 * 获取域Widget Flags属性
	 * @return int Widget Flags属性值
	 */
	public native int nativeFieldGetWidgetFlags(long field);

	/*
	 * 设置私有数据
	 */
	public native long nativeFieldSetPrivateData(long field, String data);

	/**
	 * 返回私有数据
	 */
	public native byte[] nativeFieldGetPrivateData(long field);


	/**
	 * 返回KGProperty
	 */
	public native byte[] nativeFieldGetKGProperty(long field);

}
