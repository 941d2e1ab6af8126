/*
 * Single process-wide observable that sends app lifecycle codes to its observers: -2 for logout,
 * -3 for exit, -1 for leaving the app, or any code through notifyState; logout and exit also ping
 * a nested SDK observable without a code.
 */
package com.huawei.anyoffice.mail.observer;

import java.util.Observable;

public class MyObservable extends Observable {
	
	private static volatile MyObservable instance = null;
	
    public SDKObservable sdkObservable = new SDKObservable();
	    
	/**
	 * Double-checked locking on a volatile field yields one instance even when first calls race.
	 */
	public static MyObservable getInstance() {
		if (null == instance) {
			synchronized (MyObservable.class) {
				if (null == instance) {
					instance = new MyObservable();
				}
			}
		}
		return instance;
	}
	
	public void notifyLogout() {
		// Observable delivers nothing unless setChanged is called first, so each notify method
		// repeats it.
		this.setChanged();
		this.notifyObservers(-2);// 通知观察者Activity此事件
		
		this.sdkObservable.notifyChanged();
	}
	
	public void notifyExit() {
		this.setChanged();
		this.notifyObservers(-3);// 通知观察者Activity此事件
		
		this.sdkObservable.notifyChanged();
	}
	
	/**
	 * Leaving for another app is sent to observers as -1; SDK observers are not notified.
	 */
	public void notifyLeaveApp() {
		this.setChanged();
		this.notifyObservers(-1);
	}
	
    public void notifyState(int state) {
        this.setChanged();
        this.notifyObservers(state);
    }
	
	/*
	 * 通知修改基类观察者对象
	 */
	public static class SDKObservable extends Observable {
	    
	    public void notifyChanged() {
	        this.setChanged();
	        this.notifyObservers();
	    }
	    
	}
	
	public SDKObservable getSdkObservable() {
	    return instance.sdkObservable;
	}
	
	
}
