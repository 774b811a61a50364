/*
 * Callback fired after a signature is deleted, passing an integer deletion type.
 */
package com.almetix.iapppdf.listener;

/**
 * 删除签章时回调
 */
public interface OnDeleteSignatureListener {
    void onDeleteSignature(int deleteType);
}
