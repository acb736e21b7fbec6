/*
 * Fades the player's top and bottom bars in or out together. setControlViews has to be called
 * first; until then show and hide skip the missing views.
 */
package com.player.control;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * 播放器顶部和底部控制栏的显示与隐藏
 */
public class ControlUi {

	/**
	 * In milliseconds.
	 */
	private static final long DURATION = 300;

	private View topView;
	private View bottomView;

	public void setControlViews(View topView, View bottomView) {
		this.topView = topView;
		this.bottomView = bottomView;
	}

	public void show() {
		setVisible(topView, true);
		setVisible(bottomView, true);
	}

	public void hide() {
		setVisible(topView, false);
		setVisible(bottomView, false);
	}

	private void setVisible(View view, boolean visible) {
		if (view == null) {
			return;
		}
		AlphaAnimation animation = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		animation.setDuration(DURATION);
		view.startAnimation(animation);
		// INVISIBLE keeps the bar's layout space, so hiding does not move the rest of the screen.
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
