/*
 * Grows a header above the first row, or a bottom margin under the footer, as the finger drags
 * past either end of the list. On release it snaps them back, or starts a refresh or a load by
 * calling the listener. The header and footer each pass through normal, ready and loading states,
 * which swap their hint text and spinner. A refresh stays running until stopRefresh, and a load
 * until onLoadMoreComplete or setFootText. When a refresh ends, its time is saved under a per-list
 * preference key for the header's last-updated line.
 */
package com.view.xlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.base.PreferenceHelper;
import com.brimera.MicroClassPhone.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with pull-to-refresh at the top and load-more at the bottom. The header is always
 * item 0 (item clicks count from 1); pulling it down past its full height and letting go calls
 * {@link OnRefreshListener#onRefresh()}. Pulling up at the end of the list past
 * {@link #PULL_LOAD_MORE_DELTA_DP}, or tapping the footer, calls
 * {@link OnRefreshListener#onLoadMore()}.
 */
public class XListView extends ListView {

    /** Finger travel is divided by this, so the header follows at a slower pace. */
    private static final float OFFSET_RATIO = 1.8f;
    /** How far the footer must be pulled up to load more. */
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;
    /** Preference key prefix for the last refresh time. */
    private static final String KEY_UPDATED_AT = "xlistview_updated_at_";

    /**
     * States shared by header and footer: normal before the pull threshold, ready past it, loading
     * while the listener's work runs.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /** Callbacks for a pull at the top (refresh) and at the bottom (load more). */
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private OnRefreshListener listener;
    private String updatedAtKey;
    /**
     * Raw screen y of the previous touch point; -1 means there is none, so the next move measures
     * from itself.
     */
    private float lastY = -1;

    private View headerView;
    private View headerContent;
    private View headerIcon;
    private View headerProgress;
    private TextView headerHint;
    private TextView headerTime;
    /**
     * Full header height in pixels. Pulling past it arms a refresh, and a running refresh holds
     * the header at this height.
     */
    private int headerHeight;
    private int headerState = STATE_NORMAL;
    private boolean pullRefreshEnabled = true;
    /**
     * Set just before onRefresh and cleared only by stopRefresh, so later pulls cannot start a
     * second refresh.
     */
    private boolean refreshing;

    private View footerContent;
    private View footerProgress;
    private TextView footerHint;
    private int pullLoadMoreDelta;
    private boolean pullLoadEnabled;
    /**
     * Set just before onLoadMore. While it is set, the footer cannot be pulled or tapped into
     * another load.
     */
    private boolean loading;
    private String footText;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The header sits in a holder whose height is what the pull changes.
        LinearLayout headerHolder = new LinearLayout(context);
        headerView = inflater.inflate(R.layout.global_xlistview_header, headerHolder, false);
        // The header starts at height 0, so it takes no space until pulled; setHeaderHeight
        // changes this same layout height.
        headerHolder.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerIcon = headerView.findViewById(R.id.xlistview_header_icon);
        headerProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        // Needs a fixed height in the layout. wrap_content or match_parent would read back as a
        // negative constant.
        headerHeight = headerContent.getLayoutParams().height;
        addHeaderView(headerHolder, null, false);

        View footerView = inflater.inflate(R.layout.global_xlistview_footer, this, false);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pullLoadEnabled && !loading) {
                    startLoadMore();
                }
            }
        });
        addFooterView(footerView, null, false);
        footText = context.getString(R.string.xlistview_footer_hint_normal);
        // For example, at density 3.0, 50 dp gives 150 px of pull before the footer turns ready.
        pullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP * context.getResources().getDisplayMetrics().density);
        setPullLoadEnable(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Sets the listener; keys name the list (its module) so that each list keeps its own
     * "last updated" time.
     */
    public void setRefreshListener(OnRefreshListener listener, String[] keys) {
        this.listener = listener;
        // For example, keys {"news", "hot"} give "xlistview_updated_at_news_hot". Until this is
        // called there is no key: no refresh time is saved, and the header shows its not-updated
        // text.
        this.updatedAtKey = KEY_UPDATED_AT + TextUtils.join("_", keys);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /** Turns load-more on (footer shown) or off (footer hidden until setFootText). */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        // GONE removes the footer's space. Enabling again brings back the spinner if a load is
        // still running.
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (enable) {
            setFooterState(loading ? STATE_LOADING : STATE_NORMAL);
        }
    }

    /** Shows the footer with this text; a load in progress counts as over. */
    public void setFootText(String text) {
        footText = text;
        // Also ends a running load and shows the footer even while load-more is off. It does not
        // turn load-more on, so taps and pulls stay blocked.
        loading = false;
        footerContent.setVisibility(View.VISIBLE);
        setFooterState(STATE_NORMAL);
    }

    /** Ends a load-more: the footer shows its text again. */
    public void onLoadMoreComplete() {
        loading = false;
        setFooterState(STATE_NORMAL);
    }

    /** Ends a refresh, notes its time and hides the header. */
    public void stopRefresh() {
        // The time is saved only when a refresh was running, but the header is reset either way.
        if (refreshing) {
            refreshing = false;
            if (updatedAtKey != null) {
                PreferenceHelper.getInstance().putString(updatedAtKey, String.valueOf(System.currentTimeMillis()));
            }
        }
        setHeaderState(STATE_NORMAL);
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                // Positive when the finger moves down. Dividing by 1.8 turns a 90-px move into a
                // 50-px change of header height or footer margin.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int headerVisible = headerView.getLayoutParams().height;
                // The header is pulled only while row 0 is on screen. Either the header is already
                // open, so an upward move can shrink it, or the finger is moving down.
                if (pullRefreshEnabled && getFirstVisiblePosition() == 0 && (headerVisible > 0 || deltaY > 0)) {
                    pullHeader(headerVisible + (int) (deltaY / OFFSET_RATIO));
                } else if (pullLoadEnabled && !loading && getLastVisiblePosition() == getCount() - 1
                        && (getFooterMargin() > 0 || deltaY < 0)) {
                    // Applies when the footer is the last visible row and no load runs. An upward
                    // move grows the bottom margin.
                    pullFooter(getFooterMargin() - (int) (deltaY / OFFSET_RATIO));
                }
                break;
            default:
                // Up, cancel and every other action, including a second finger going down, end the
                // pull. A header pulled past full height starts a refresh. Otherwise it returns to
                // full height during a refresh, or closes.
                lastY = -1;
                if (pullRefreshEnabled && !refreshing && headerView.getLayoutParams().height > headerHeight) {
                    startRefresh();
                } else {
                    setHeaderHeight(refreshing ? headerHeight : 0);
                }
                // A pulled footer starts a load only past the threshold and while allowed. Its
                // margin always returns to 0.
                if (getFooterMargin() > 0) {
                    if (getFooterMargin() > pullLoadMoreDelta && pullLoadEnabled && !loading) {
                        startLoadMore();
                    } else if (!loading) {
                        setFooterState(STATE_NORMAL);
                    }
                    setFooterMargin(0);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void pullHeader(int height) {
        // Updates the last-updated line once per pull, as the header opens from 0.
        if (headerView.getLayoutParams().height == 0) {
            headerTime.setText(updatedAtText());
        }
        setHeaderHeight(Math.max(height, 0));
        if (!refreshing) {
            setHeaderState(height > headerHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list at its top, so the growing header pushes the rows down.
        setSelection(0);
    }

    private void pullFooter(int margin) {
        setFooterMargin(Math.max(margin, 0));
        setFooterState(margin > pullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
    }

    private void startRefresh() {
        // Set before the callback, so a listener that calls stopRefresh at once still leaves the
        // header closed.
        refreshing = true;
        setHeaderState(STATE_LOADING);
        setHeaderHeight(headerHeight);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        loading = true;
        setFooterState(STATE_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        // An unchanged height skips setLayoutParams and the relayout it requests.
        if (lp.height == height) {
            return;
        }
        lp.height = height;
        headerView.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        if (state == headerState) {
            return;
        }
        headerState = state;
        headerIcon.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        if (state == STATE_READY) {
            headerHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_LOADING) {
            headerHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            headerHint.setText(R.string.xlistview_header_hint_normal);
        }
    }

    /** The "last updated" line for this list's key. */
    private String updatedAtText() {
        // Parses the millisecond text that stopRefresh saves. A current time before it gives the
        // time-error text, and under a minute gives the just-now text. Anything older shows its
        // month, day, hour and minute.
        String saved = updatedAtKey == null ? "" : PreferenceHelper.getInstance().getString(updatedAtKey);
        if (TextUtils.isEmpty(saved)) {
            return getContext().getString(R.string.xlistview_not_updated_yet);
        }
        long updatedAt = Long.parseLong(saved);
        long passed = System.currentTimeMillis() - updatedAt;
        if (passed < 0) {
            return getContext().getString(R.string.xlistview_time_error);
        }
        if (passed < 60 * 1000) {
            return getContext().getString(R.string.xlistview_updated_just_now);
        }
        String time = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(updatedAt));
        return getContext().getString(R.string.xlistview_updated_at, time);
    }

    private int getFooterMargin() {
        // The footer layout must place the footer content directly in a LinearLayout, or this cast
        // fails. The margin is how far the footer is pulled up.
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.bottomMargin = margin;
        footerContent.setLayoutParams(lp);
    }

    private void setFooterState(int state) {
        // Loading shows the spinner and hides the hint but keeps its space. Ready shows the ready
        // hint; the other states show footText.
        footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        footerHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        footerHint.setText(state == STATE_READY
                ? getContext().getString(R.string.xlistview_footer_hint_ready) : footText);
    }
}
