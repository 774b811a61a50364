/*
 * Callback that receives the annotation chosen for deletion by a long press.
 */
package com.almetix.iapppdf.listener;

import com.almetix.iapppdf.Annotation;

public interface OnLongPressDeleteListener {
    public void onDelete(Annotation annotation); //表示删除意思
}
