package com.player.listener;

/**
 * 播放画面上的手势：左右滑动调整进度
 */
public interface GestureListener {
	/** 左右滑动，distance 为滑动距离占屏幕宽度的比例 */
	public void onHorizontalScroll(float distance);

	/** 左右滑动结束 */
	public void onHorizontalScrollEnd();

	/** 手指抬起 */
	public void onTouchUp();
}
