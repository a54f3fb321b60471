/*
 * Handler that receives TOAST_SHOW messages whose obj is a String and logs that text; any other
 * message code is ignored.
 */
package com.fendeno.android.playBilling;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class IAPHandle extends Handler {
	public static final int TOAST_SHOW = 10000;

	public IAPHandle(Context context) {
		this.context = context;
	}

	public Context context;

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case TOAST_SHOW:
			String text = (String) msg.obj;
			Log.v("hc", "text=" + text);
			break;
		}
	}

}
