/*
 * Callback interface that passes on an activity result's request code, result code and intent.
 */
package com.fendeno.android.playBilling;

import android.content.Intent;

public interface ActionResult {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
