/*
 * Callback telling the player it may resume, used for a plugged headset and a finished call.
 */
package com.player.listener;

/**
 * 耳机插入或通话结束：播放器可以继续播放
 */
public interface HeadPhoneCallback {
	public void onHeadsetPlugChanged();
}
