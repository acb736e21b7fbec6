/*
 * Callback telling the player to pause, used for a call and for an unplugged headset.
 */
package com.player.listener;

/**
 * 来电或拔出耳机：播放器应暂停
 */
public interface PhoneStateCallback {
	public void onPhoneStateChanged();
}
