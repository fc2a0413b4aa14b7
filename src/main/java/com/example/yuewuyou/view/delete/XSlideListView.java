/*
 * A ListView whose header can be dragged down at the top to call onRefresh and whose footer can be
 * dragged up at the bottom to call onLoadMore. onTouchEvent slows the finger's movement by
 * OFFSET_RATIO and turns it into a header height or a footer bottom margin. On release it decides
 * whether to start a refresh or a load, and animates the header or footer back through one shared
 * Scroller. The owner must call stopRefresh or stopLoadMore when its work ends, which clears the
 * busy flag that blocks new triggers.
 */
package com.example.yuewuyou.view.delete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.example.yuewuyou.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新、上拉加载更多的ListView（行内的左滑删除由适配器自己处理，这里不拦截横向滑动）
 */
public class XSlideListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger distance is divided by this, so a 90 px drag grows the header by 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f;// 阻力
	/**
	 * -1 means no position has been recorded for the current gesture.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private boolean mScrollHeader;// 回弹的是头部还是底部
	private IXListViewListener mListener;
	private View mHeaderView, mArrow, mHeaderProgress;
	private TextView mHintText, mTimeText;
	/**
	 * The header content's fixed height, taken from its layout. Pulling the header taller than
	 * this arms the refresh.
	 */
	private int mHeaderHeight;
	private boolean mReady, mPullRefreshing;
	private View mFooterContent, mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad, mPullLoading;
	/**
	 * 50 dp converted to pixels, for example 100 px at density 2. A footer margin beyond this arms
	 * loading.
	 */
	private int mPullLoadDist;

	public XSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// 头部：外层容器固定，内层高度随下拉变化
		mHeaderView = View.inflate(context, R.layout.xlistview_header, null);
		mArrow = mHeaderView.findViewById(R.id.arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHintText = (TextView) mHeaderView.findViewById(R.id.xlistview_header_textview);
		mTimeText = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		mTimeText.setText(now());
		LinearLayout wrap = new LinearLayout(context);
		// The header starts at height 0 inside its wrapper, so it stays hidden until pulled.
		wrap.addView(mHeaderView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(wrap, null, false);
		// 底部
		View footer = View.inflate(context, R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		mPullLoadDist = (int) (50 * getResources().getDisplayMetrics().density);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		// The flag is cleared first so that resetHeaderHeight aims for 0 instead of holding the
		// header open.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mTimeText.setText(now());
			setHeaderState(0);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/** 0 下拉刷新，1 松开刷新，2 正在刷新 */
	private void setHeaderState(int s) {
		mReady = s == 1;
		mArrow.clearAnimation();
		if (s == 1) {
			mArrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.reverse_anim));
		}
		mArrow.setVisibility(s == 2 ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(s == 2 ? View.VISIBLE : View.INVISIBLE);
		mHintText.setText(s == 0 ? R.string.xlistview_header_hint_normal
				: s == 1 ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading);
	}

	private int headerHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int h) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		// Clamped at 0, so an upward drag can shrink the header but never give it a negative
		// height.
		lp.height = Math.max(0, h);
		mHeaderView.setLayoutParams(lp);
	}

	private int footerMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int m) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, m);
		mFooterContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderHeight(headerHeight() + (int) delta);
		// Switches between states 0 and 1 only when the height crosses mHeaderHeight in either
		// direction, and never during a refresh, so the arrow animation starts once per crossing.
		if (!mPullRefreshing && (headerHeight() > mHeaderHeight) != mReady) {
			setHeaderState(mReady ? 0 : 1);
		}
		// Keeps the list pinned to its first row while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int h = headerHeight();
		// During a refresh the header settles at its full content height, or lower if it was
		// pulled less; for example h 200 with mHeaderHeight 60 gives 60. Otherwise the header
		// closes to 0.
		int to = mPullRefreshing ? Math.min(h, mHeaderHeight) : 0;
		if (h != to) {
			startScroll(true, h, to);
		}
	}

	private void updateFooterHeight(float delta) {
		int m = footerMargin() + (int) delta;
		if (!mPullLoading) {
			mFooterHint.setText(m > mPullLoadDist ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
		setFooterMargin(m);
	}

	private void resetFooterHeight() {
		int m = footerMargin();
		if (m > 0) {
			startScroll(false, m, 0);
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/** 回弹动画，一帧一步 */
	private Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				if (mScrollHeader) {
					setHeaderHeight(mScroller.getCurrY());
				} else {
					setFooterMargin(mScroller.getCurrY());
				}
				// Repeats about every 16 ms until the Scroller reports that the 400 ms animation
				// has ended.
				postDelayed(this, 16);
			}
		}
	};

	private void startScroll(boolean header, int from, int to) {
		// The Scroller and this flag are shared, so a new call takes over any animation still
		// running and leaves the other part where it stopped.
		mScrollHeader = header;
		mScroller.startScroll(0, from, 0, to - from, 400);
		// Removing any pending step first keeps only one step loop running.
		removeCallbacks(mScrollStep);
		post(mScrollStep);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Recording the position here gives the first move a starting point even when
			// onTouchEvent did not see the down event.
			mLastY = ev.getRawY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// At the first row, a downward drag grows the header, and once the header is open it
			// follows the finger in both directions.
			if (getFirstVisiblePosition() == 0 && (headerHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RATIO);// 顶部下拉
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (footerMargin() > 0 || deltaY < 0)) {
				// At the last row, with loading enabled, an upward drag widens the footer's bottom
				// margin, which then follows the finger in both directions.
				updateFooterHeight(-deltaY / OFFSET_RATIO);// 底部上拉
			}
			break;
		default:
			// Any other action, including up and cancel, ends the gesture.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Releasing with the header past its content height starts a refresh. Pulling
				// again during a refresh only resizes the header.
				if (!mPullRefreshing && headerHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderState(2);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// Releasing with the margin past mPullLoadDist starts a load; startLoadMore itself
				// ignores this when loading is off or already running.
				if (footerMargin() > mPullLoadDist) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
