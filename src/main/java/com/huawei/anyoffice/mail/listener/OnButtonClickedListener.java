/*
 * Receives which of a dialog's left or right buttons was clicked.
 */
package com.huawei.anyoffice.mail.listener;

/**
 * 
 * 
 * 弹框左右按钮的点击事件监听接口
 * 
 */
public interface OnButtonClickedListener {
    void onButtonClicked(int position);
}
