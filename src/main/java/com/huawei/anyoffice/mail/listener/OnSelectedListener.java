/*
 * Receives the text and position of the button chosen in a dialog-style screen.
 */
package com.huawei.anyoffice.mail.listener;

/**
 * 
 * 弹框风格界面Button控件的被选择事件监听接口
 * 
 */
public interface OnSelectedListener {
    void onSelected(String content, int position);
}
