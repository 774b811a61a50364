/*
 * Callbacks for a touched annotation, with one method for each kind: text, sound and free text.
 */
package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

/**
 * 点击了批注后回调，可根据批注类型展示不同的UI
 */
public interface OnViewTouchShowAnnotListener {
    public void onTouchTextAnnot(Annotation annotation);
    public void onTouchSoundAnnot(Annotation annotation);
    public void onTouchFreeTextAnnot(Annotation annotation);
}
