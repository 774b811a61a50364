package com.almetix.iapppdf.listener;

/**
 * 单击PDF文档时回调，可添加各种批注
 */
public interface OnViewTouchAddAnnotListener {
    /**
     * @param x 触控点的x轴位置
     * @param y 触控点的y轴位置
     */
    public void onTouch(float x, float y);
}
