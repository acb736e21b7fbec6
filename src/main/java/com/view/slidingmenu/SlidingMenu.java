/*
 * Stacks a menu layer under a content layer in one frame. Opening the menu shifts the content
 * right by the menu width, which is the view width less the behind offset; closing shifts it back,
 * with no animation. The touch methods decide whether to take a gesture away from the children:
 * they look at where it starts and how far it moves right. A release on the uncovered content
 * strip closes the menu. While the menu is open, a shadow is drawn along the content's left edge.
 */
package com.view.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A left menu behind the content: the menu (behind view) fills the width less the behind offset,
 * and the content (above view) slides right over that width to show it.
 */
public class SlidingMenu extends FrameLayout {

    /** Touch mode of the content: a swipe from its left edge opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Touch mode of the content: a swipe anywhere on it opens or closes the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Touch mode of the content: no swipe opens the menu. */
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout behind;
    /**
     * Added after the menu layer, the content layer is drawn over it and gets touches first.
     */
    private final FrameLayout above;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    /**
     * Pixels of content left showing at the right while the menu is open.
     */
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private float fadeDegree;
    private float behindScrollScale;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    /**
     * X of the last down while the menu was closed; the left-margin test and the drag distance are
     * measured from it.
     */
    private float downX;
    /** Set when the current touch opened the menu, so that lifting the finger keeps it open. */
    private boolean openedByThisTouch;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Turning sliding off also closes an open menu. showContent is never blocked by this flag;
     * showMenu is.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled) {
            showContent();
        }
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId, null);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (slidingEnabled) {
            setMenuShowing(true);
        }
    }

    public void showContent() {
        setMenuShowing(false);
    }

    /**
     * Moves both layers straight to their end positions. The menu layer's alpha and shift are
     * reset, so it always appears opaque and unshifted.
     */
    private void setMenuShowing(boolean showing) {
        menuShowing = showing;
        behind.setVisibility(showing ? VISIBLE : INVISIBLE);
        behind.setAlpha(1f);
        behind.setTranslationX(0);
        above.setTranslationX(showing ? getMenuWidth() : 0);
        invalidate();
    }

    /**
     * For example, a 1080-px view with a 180-px offset gives a 900-px menu. An offset wider than
     * the view gives 0 instead of a negative width.
     */
    private int getMenuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Narrows the menu layer from the full width FrameLayout gave it. An open menu's content
        // shift is reapplied because the menu width follows the current view width.
        behind.layout(0, 0, getMenuWidth(), bottom - top);
        if (menuShowing) {
            above.setTranslationX(getMenuWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the menu is open, a down on the uncovered strip is taken from the content. The up
        // that follows then reaches onTouchEvent and closes the menu.
        if (menuShowing && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= getMenuWidth()) {
            return true;
        }
        if (!menuShowing && slidingEnabled && ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            return false;
        }
        // A closed menu takes a rightward drag longer than a sixth of the width. In margin mode
        // the drag must also start in the left tenth. For example, at 1080 px the drag must start
        // left of 108 px and travel more than 180 px.
        if (!menuShowing && slidingEnabled && ev.getAction() == MotionEvent.ACTION_MOVE
                && touchModeAbove != TOUCHMODE_NONE
                && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX < getWidth() / 10f)) {
            return ev.getX() - downX > getWidth() / 6f;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true for every event keeps the rest of the gesture coming here. The flag stops
        // the up that ends an opening swipe from closing the menu straight away. Any other up that
        // arrives while the menu is open closes it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            openedByThisTouch = false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (menuShowing && ev.getAction() == MotionEvent.ACTION_UP && !openedByThisTouch) {
                showContent();
            } else if (!menuShowing && touchModeAbove != TOUCHMODE_NONE
                    && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX < getWidth() / 10f)
                    && ev.getX() - downX > getWidth() / 6f) {
                showMenu();
                openedByThisTouch = true;
            }
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow is drawn after the children, so it lies over the menu's right edge. For
        // example, with the content shifted 900 px and a 20-px shadow width, it covers x 880 to
        // 900.
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            int x = (int) above.getTranslationX();
            shadowDrawable.setBounds(x - shadowWidth, 0, x, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
