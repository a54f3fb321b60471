/*
 * Numeric status codes for payment success, init failure, cancel and failure.
 */
package com.fendeno.android.playBilling.util;

public class PaymentResultCode {
	public static int paySuccess = 0;
	public static int payInitFail = 100;
	public static int payCodeOfCancel = 1000;
	public static int payCodeFail = 2000;
}
