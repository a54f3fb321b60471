package com.fendeno.android.playBilling.util;

import android.content.Intent;

public interface PaymentResult {
	public abstract void notifyResult(int requestCode, int resultCode,
			Intent data);
}
