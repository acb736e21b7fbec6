/*
 * Listens for call-state changes and reuses the headset callbacks. An idle state calls
 * HeadPhoneCallback so play can resume; any other state calls PhoneStateCallback to pause.
 */
package com.player.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 来电监听：来电或通话中通知暂停，通话结束后通知继续播放
 */
public class PhoneStateMonitor extends PhoneStateListener {

	private HeadPhoneCallback headPhoneCallback;
	private PhoneStateCallback phoneStateCallback;

	public void setHeadPhoneCallback(HeadPhoneCallback headPhoneCallback) {
		this.headPhoneCallback = headPhoneCallback;
	}

	public void setPhoneStateCallback(PhoneStateCallback phoneStateCallback) {
		this.phoneStateCallback = phoneStateCallback;
	}

	@Override
	public void onCallStateChanged(int state, String phoneNumber) {
		// Ringing and off-hook both fall to the else branch, so either one pauses.
		if (state == TelephonyManager.CALL_STATE_IDLE) {
			if (headPhoneCallback != null) {
				headPhoneCallback.onHeadsetPlugChanged();
			}
		} else if (phoneStateCallback != null) {
			phoneStateCallback.onPhoneStateChanged();
		}
	}
}
