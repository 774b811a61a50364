package com.almetix.iapppdf.listener;

import android.view.MotionEvent;

import com.almetix.iapppdf.Annotation;

/**
 * PDFView手势监听器
 */
public interface OnViewGestureListener {
    /**
     * 侦测点击事件。
     *
     * @param e         点击事件
     * @param pageIndex 点击页index
     * @param annot 点击处的批注
     * @return 是否已处理该事件
     */
    boolean onSingleTapUp(MotionEvent e, int pageIndex, Annotation annot);


    /**
     * Returns whether the fling was handled; pageIndex is the page under the gesture.
     */
    boolean onFling(MotionEvent motionEvent, MotionEvent moveEvent, float velocityX, float velocityY, int pageIndex);

}
