/*
 * Gives access to a document's form fields through its handle: it loads the root field, creates
 * fields by type, counts signatures and groups field rectangles by page index. Both rectangle
 * methods walk the field list from getRootField() with getNext(). Rectangles of unsigned signature
 * fields are collected into mUnsignedField, which persists across calls and is returned directly.
 * Visible, writable fields of other types go into a new map that getFieldsRects() builds on each
 * call.
 */
package com.sydanor.pdf.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public final class SPFields {


    /**
     * The ordinal is passed to native create and compared with SPField.getType() (PUSH_BTN 0
     * through SIGNATURE 6, UNKNOWN 7), so the order of the constants must not change.
     */
    public enum FieldType {
        PUSH_BTN,
        CHECK_BTN,
        RADIO_BTN,
        TEXT,
        COMBOX,
        LISTBOX,
        SIGNATURE,
        UNKNOWN

    }

	private long mNativeDoc;
	/**
	 * Keyed by page index, with page indexes iterated in ascending order. getUnsignedFieldsRects
	 * returns this same instance, so changes a caller makes show up in later calls.
	 */
	private TreeMap<Integer, ArrayList<SPRect>> mUnsignedField = new TreeMap<>();

    public SPFields(long docHandle) {

        mNativeDoc = docHandle;
    }

    public int getSigFlags() {
        return nativeFieldsSigFlags(mNativeDoc);
    }

    public SPField getRootField() {
        Log.i("SPFields","====getRootField docHandle:"+mNativeDoc);

        long root = nativeFieldsLoad(mNativeDoc);
        if (root != 0) {
            return new SPField(root);
        } else {
            return null;
        }
    }

    public SPField createFormField(FieldType type) {
        long field = nativeFieldsCreate(mNativeDoc, type.ordinal());
    	if (field != 0) {
    		return new SPField(field);
    	} else {
    		return null;
    	}
    }
	
	public long getSignatureCount(){
		return nativeFieldsSignatureCount(mNativeDoc);
	}
	
	/**
	 * With reLoad false, the existing map is returned unchanged, and it is empty until a reload
	 * has happened. With reLoad true, the map is cleared and rebuilt from a full walk of the field
	 * list.
	 */
	public TreeMap<Integer, ArrayList<SPRect>> getUnsignedFieldsRects(boolean reLoad) {
    	if (reLoad) {
    		mUnsignedField.clear();
    		SPField field = getRootField();
            while (field != null) {
                if (field.getType() == FieldType.SIGNATURE.ordinal()) {
                    SPSignature sig = field.getSignature();
                    if (sig == null) {
                    	int index = field.getPageIndex();
                    	if (mUnsignedField.containsKey(index)) {
                    		ArrayList<SPRect> rcs = mUnsignedField.get(index);
                    		rcs.add(field.getRect());
                    	} else {
                    		index = field.getPageIndex();
                    		ArrayList<SPRect> rcs = new ArrayList<>();
                    		rcs.add(field.getRect());
                    		mUnsignedField.put(index, rcs);
                    	}
                    }
                }
                field = field.getNext();
            }
    	}
        return mUnsignedField;
    }

    /**
     * Builds a new map of rectangles for non-signature fields. Unsigned signature fields are added
     * to mUnsignedField instead of the returned map. For example, two text fields on page 0 and
     * one on page 2 give {0:[r1,r2], 2:[r3]}.
     */
    public TreeMap<Integer, ArrayList<SPRect>> getFieldsRects() {
        TreeMap<Integer, ArrayList<SPRect>> treeMap = new TreeMap<>();
        
        SPField root = getRootField();
        while (root != null) {
	     	if (root.getType() == FieldType.SIGNATURE.ordinal()) {
	     		SPSignature sig = root.getSignature();
	            if (sig == null) {
	            	int index = root.getPageIndex();
	            	if (mUnsignedField.containsKey(index)) {
	            		ArrayList<SPRect> rcs = mUnsignedField.get(index);
	            		rcs.add(root.getRect());
	            	} else {
	            		index = root.getPageIndex();
	            		ArrayList<SPRect> rcs = new ArrayList<>();
	            		rcs.add(root.getRect());
	            		mUnsignedField.put(index, rcs);
	            	}
	            }	
	      	}else {
                // Read-only or invisible fields are skipped. The cursor must advance before
                // continue, or the loop would revisit the same field forever.
                if (root.isReadOnly() || root.isInvisible()) {
                    root = root.getNext();
                    continue;
                }
                int index = root.getPageIndex();
                if (treeMap.containsKey(index)) {
                    ArrayList<SPRect> rcs = treeMap.get(index);
                    rcs.add(root.getRect());
	            } else {
	            	index = root.getPageIndex();
                    ArrayList<SPRect> rcs = new ArrayList<>();
                    rcs.add(root.getRect());
                    treeMap.put(index, rcs);
	        	}
	        }
                root = root.getNext();
        }
        return treeMap;
    }

	public native int nativeFieldsSigFlags(long doc);
	public native long nativeFieldsLoad(long doc);
	public native long nativeFieldsCreate(long doc, int type);
	public native long nativeFieldsSignatureCount(long doc);
	
}
