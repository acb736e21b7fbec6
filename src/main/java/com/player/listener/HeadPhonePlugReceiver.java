/*
 * Receives headset broadcasts and routes them. A state of 1 goes to HeadPhoneCallback to resume;
 * any other state goes to PhoneStateCallback to pause. Either callback may be left unset and is
 * then skipped.
 */
package com.player.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 耳机插拔广播：插入耳机时通知继续播放，拔出耳机时通知暂停
 */
public class HeadPhonePlugReceiver extends BroadcastReceiver {

	private HeadPhoneCallback headPhoneCallback;
	private PhoneStateCallback phoneStateCallback;

	public void setHeadPhoneCallback(HeadPhoneCallback headPhoneCallback) {
		this.headPhoneCallback = headPhoneCallback;
	}

	public void setPhoneStateCallback(PhoneStateCallback phoneStateCallback) {
		this.phoneStateCallback = phoneStateCallback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 注册时收到的粘性广播只是当前状态，不是插拔动作
		if (isInitialStickyBroadcast() || !intent.hasExtra("state")) {
			return;
		}
		// A missing value cannot reach here, since broadcasts without "state" were returned above.
		if (intent.getIntExtra("state", 0) == 1) {
			if (headPhoneCallback != null) {
				headPhoneCallback.onHeadsetPlugChanged();
			}
		} else if (phoneStateCallback != null) {
			phoneStateCallback.onPhoneStateChanged();
		}
	}
}
