/*
 * Callback by which the playback view asks for the player controls to be shown or hidden.
 */
package com.player.listener;

/**
 * 点击播放画面时显示或隐藏播放控件
 */
public interface ControlsVisibilityListener {
	public void setControlsVisible(boolean visible);
}
