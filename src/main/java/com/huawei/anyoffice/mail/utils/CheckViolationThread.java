/*
 * Runs loginManager.checkGatewayViolation on a new thread; assign loginManager before start.
 */
package com.huawei.anyoffice.mail.utils;

class CheckViolationThread extends Thread {
    
    LoginManager loginManager;
    
    @Override
    public void run() {
        loginManager.checkGatewayViolation();
    }
}
