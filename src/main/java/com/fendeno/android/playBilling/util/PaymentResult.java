/*
 * Callback interface that reports an activity result by request code, result code and intent.
 */
package com.fendeno.android.playBilling.util;

import android.content.Intent;

public interface PaymentResult {
	void notifyResult(int requestCode, int resultCode,
			Intent data);
}
