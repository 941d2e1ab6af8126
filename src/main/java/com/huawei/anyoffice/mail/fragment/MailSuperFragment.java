/*
 * Base fragment for mail screens. It turns MailBSCallback results into Messages on its own
 * Handler, so subclasses handle them in onCallbackResult on the thread that constructed the
 * fragment. The Handler holds the fragment weakly, and its queue is cleared in onDestroy, so
 * replies that arrive later are dropped.
 */
package com.huawei.anyoffice.mail.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.listener.MailBSCallback;

import java.lang.ref.WeakReference;

/**
 * Mail模块的Fragment超类。回调结果通过持有弱引用的静态Handler投递处理，以避免内存泄露。
 */
public class MailSuperFragment extends Fragment implements MailBSCallback{

	protected CallbackHelper callbackHelper = new CallbackHelper();

	private final Handler handler;

	/**
	 * 由Handler在收到回调消息后调用，子类重写以处理结果。
	 */
	protected void onCallbackResult(int opCode, int opResult, BasicBD basicBD) {
	}

	@Override
	public void onResult(int opCode, int opResult, BasicBD basicBD) {
		// Only queues the result; handling happens later in handleMessage.
		callbackHelper.postResult(basicBD, opCode, opResult);
	}

	@Override
	public void startActivity(Intent intent) {
		// Ignores the launch when the fragment is not attached to an activity.
		if (isAdded()) {
			super.startActivity(intent);
		}
	}

	public MailSuperFragment() {
		// Handler() binds to the current thread's Looper, so the fragment must be constructed on a
		// thread that has one.
		handler = new MailSuperFragmentHandler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	private class CallbackHelper {
		private CallbackHelper() {
		}

		private void postResult(BasicBD basicBD, int opCode, int opResult) {
			// opCode goes in what, opResult in arg1 and the result object in obj.
			Message msg = Message.obtain(handler, opCode, opResult, 0, basicBD);
			msg.sendToTarget();
		}

	}

	/**
	 * 静态Handler，只以弱引用持有Fragment。
	 */
	private static class MailSuperFragmentHandler extends Handler {
		private WeakReference<MailSuperFragment> fragmentRef;

		public MailSuperFragmentHandler(MailSuperFragment fragment) {
			fragmentRef = new WeakReference<MailSuperFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if(fragmentRef == null){
				L.logWithTag(Log.DEBUG,"MailSuperFragment","weakMailSuperFragment -> handleMessage weakweakMailSuperFragment is null");
				return;
			}
			MailSuperFragment weakMailSuperFragment = fragmentRef.get();
			// If the fragment has been collected, the message is only logged and dropped.
			if (weakMailSuperFragment == null) {
				L.logWithTag(Log.DEBUG,"MailSuperFragment","weakMailSuperFragment -> handleMessage weakweakMailSuperFragment is null");
			} else {
				weakMailSuperFragment.onCallbackResult(msg.what, msg.arg1, (BasicBD) msg.obj);
				super.handleMessage(msg);
			}
		}
	}
}
