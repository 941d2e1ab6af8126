/*
 * Edit field that applies a clipboard rule when the data isolation setting is "1". On a long press
 * or a double tap, if the SDK clipboard holds text but the field reports that it cannot paste, the
 * system clipboard is overwritten with a single space. Both listeners return false, so the field's
 * normal touch and long-press handling still runs afterwards. The setting is read only once, when
 * the field is created.
 */
package com.huawei.anyoffice.mail.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.sdk.sandbox.SDKClipboard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyEditText extends EditText implements View.OnLongClickListener, View.OnTouchListener {

    private ClipboardManager systemClipboard;
    private int clickCount = 0;
    private long clickTime;
    private long lastClickTime;
    private SDKClipboard sdkClipboard;
	private Context context;
	private String dataIsolation;

	public MyEditText(Context context) {
		this(context, null);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	/**
	 * 初始化
	 */
	private void init() {
		// Read once here, so later policy changes are not seen by this instance.
		dataIsolation = SettingsBSImpl.getInstance().getGatewayPolicySettings().getDataIsolationEn();
		sdkClipboard = SDKClipboard.getInstance();
		systemClipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The view registers itself as its own listeners, so an outside setOnLongClickListener or
		// setOnTouchListener call would replace this behaviour.
		this.setOnLongClickListener(this);
		this.setOnTouchListener(this);
		
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		return super.onTextContextMenuItem(id);
	}
    /**
     * 长按监听
     */
	@Override
	public boolean onLongClick(View view) {
		L.logTagged("Clipboard", "onLongClick");
		// Returning false leaves the standard long-press handling, such as the selection menu, to
		// run.
		if (!isDataIsolationEnabled())
			return false;
		else {
			try {
				// The system clipboard is cleared only when the SDK clipboard has text and the
				// paste check fails.
				if (hasClipboardText()
						&& !checkCanPaste()) {
					L.infoWithTag("Clipboard",
							"onLoginClick: dataIsolationEn");
					systemClipboard
							.setPrimaryClip(ClipData.newPlainText(null, " "));
				}
				return false;
			} catch (ClassNotFoundException e) {
				L.logWithLevel(1, "ClassNotFoundException");
				return false;
			} catch (NoSuchMethodException e) {
				L.logWithLevel(1, "NoSuchMethodException");
				return false;
			} catch (IllegalAccessException e) {
				L.logWithLevel(1, "IllegalAccessException");
				return false;
			} catch (IllegalArgumentException e) {
				L.logWithLevel(1, "IllegalArgumentException");
				return false;
			} catch (InvocationTargetException e) {
				L.logWithLevel(1, "InvocationTargetException");
				return false;
			}
		}
	}

    /**
     * 判断数据隔离是否开启
     */
	private boolean isDataIsolationEnabled() {
		L.logTagged("Clipboard", "dataIsolationEn:" + dataIsolation);
		// A null setting counts as disabled.
		return (dataIsolation != null) && (dataIsolation.equals("1"));
	}
    /**
     * 通过反射调用TextView.canPaste判断当前是否可以粘贴
     */
	private boolean checkCanPaste() throws ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		L.infoWithTag("Clipboard", "canPaste");
		// canPaste is not public on TextView, so it is looked up as a declared method and made
		// accessible; if it is absent, NoSuchMethodException reaches the callers' catch blocks.
		Class cls = Class.forName("android.widget.TextView");
		Method m = cls.getDeclaredMethod("canPaste");
		m.setAccessible(true);
		Object obj = m.invoke(this);
		return ((Boolean) obj).booleanValue();
	}

 /**
  *  剪切板是否含有文本
  */
	public boolean hasClipboardText() {
		if (sdkClipboard.hasText()) {
			L.logTagged("Clipboard", "hasText()true");
			return true;
		} else {
			L.logTagged("Clipboard", "hasText()false");
			return false;
		}
	}
    /**
     *  触摸监听
     */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!isDataIsolationEnabled()) {
			return false;
		} else {
			try {
				// Counts down events to spot a double tap: downs at 0 ms and 600 ms trigger the
				// clipboard check and reset the count, while downs at 0 and 1500 ms treat the
				// second as a new first tap.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					++this.clickCount;
					if (this.clickCount == 1)
						this.lastClickTime = System.currentTimeMillis();
					else {
						this.clickTime = System.currentTimeMillis();
						if (this.clickTime - this.lastClickTime < 1000L) {
							if (hasClipboardText()
									&& !checkCanPaste()) {
								L.infoWithTag("Clipboard",
										"onDoubleClick: dataIsolationEn");
								systemClipboard.setPrimaryClip(ClipData
										.newPlainText(null, " "));
							}
							this.clickCount = 0;
						} else {
							this.clickCount = 1;
							this.lastClickTime = this.clickTime;
						}
					}
				}
				// Always false, so the event continues to the field's own handling.
				return false;
			} catch (ClassNotFoundException e) {
				L.logWithLevel(1, "ClassNotFoundException");
				return false;
			} catch (NoSuchMethodException e) {
				L.logWithLevel(1, "NoSuchMethodException");
				return false;
			} catch (IllegalAccessException e) {
				L.logWithLevel(1, "IllegalAccessException");
				return false;
			} catch (IllegalArgumentException e) {
				L.logWithLevel(1, "IllegalArgumentException");
				return false;
			} catch (InvocationTargetException e) {
				L.logWithLevel(1, "InvocationTargetException");
				return false;
			}
		}
	}
}
