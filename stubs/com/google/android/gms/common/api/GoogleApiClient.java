// Stand-in for Google Play services: the client. It connects when a player is signed in on the device
// (DeviceAccount), else fails with the account chooser as resolution, later on the main looper.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.DeviceAccount;

public class GoogleApiClient {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private boolean connected, connecting;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(() -> {
			connecting = false;
			if (DeviceAccount.player() != null) {
				connected = true;
				callbacks.onConnected(null);
			} else {
				Intent chooser = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
				failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
						PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
			}
		});
	}

	public void disconnect() {
		connected = false;
		connecting = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void suspendConnection(int cause) {
		connected = false;
		callbacks.onConnectionSuspended(cause);
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			// Only the last callbacks given are kept, whereas Play services adds each one to a
			// list.
			client.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListener = listener;
			return this;
		}

		/**
		 * The API is ignored here, whereas Play services records each one and build() throws if
		 * none was added.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
