/*
 * Wraps one Pullable content view between a header above it and a footer below it, and moves all
 * three together. dispatchTouchEvent takes over a vertical drag once the content reports it is at
 * its top or bottom, tracks the offsets pullDownY and pullUpY, and updates the state. onLayout
 * places the three views from those offsets, and the back runnable eases the offsets to where they
 * should rest. After onRefresh or onLoadMore, the owner must call refreshFinish or loadmoreFinish,
 * which shows the result for a second and then returns to INIT.
 */
package com.example.yuewuyou.view.pullableview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.yuewuyou.R;

/**
 * 下拉刷新、上拉加载布局：自己加入头部(refresh_head)和底部(load_more)，包住一个实现 Pullable 的内容控件
 */
public class PullToRefreshLayout extends RelativeLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/**
	 * The flow runs INIT, then RELEASE_TO_REFRESH or RELEASE_TO_LOAD while dragging, then
	 * REFRESHING or LOADING after release, then DONE while the result shows, then back to INIT. A
	 * drag can only begin in INIT.
	 */
	private static final int INIT = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2, RELEASE_TO_LOAD = 3, LOADING = 4, DONE = 5;
	private int state = INIT;
	private OnRefreshListener mListener;
	private View headView, footView, pullableView;
	private ImageView headIcon, footIcon;
	private View headProgress, footProgress;
	private TextView headText, footText;
	private float pullDownY, pullUpY;// 头部下移量(>=0)，底部上移量(<=0)
	private float downY, lastY;
	private boolean pulling, pullDown, cancelSent;
	private int refreshDist, loadDist;
	private int touchSlop;
	private Handler handler = new Handler();

	/** 回弹：刷新/加载中停在头部/底部高度，否则收回 */
	private Runnable back = new Runnable() {
		@Override
		public void run() {
			// The header stays fully out while refreshing and the footer while loading; otherwise
			// both go back to 0.
			float down = state == REFRESHING ? refreshDist : 0;
			float up = state == LOADING ? -loadDist : 0;
			pullDownY = approach(pullDownY, down);
			pullUpY = approach(pullUpY, up);
			requestLayout();
			if (pullDownY != down || pullUpY != up) {
				// Steps every 10 ms until both offsets reach their targets.
				handler.postDelayed(this, 10);
			}
		}
	};

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private static float approach(float v, float target) {
		float d = target - v;
		// Moves a quarter of the remaining gap per step and snaps to the target once within 2 px:
		// from 100 toward 0 it goes 75, 56.25, 42.19 and so on.
		return Math.abs(d) < 2 ? target : v + d / 4;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first Pullable child is used. Without one, pullableView stays null, canPull
		// returns false and nothing can be pulled.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Pullable) {
				pullableView = getChildAt(i);
				break;
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headView = inflater.inflate(R.layout.refresh_head, this, false);
		footView = inflater.inflate(R.layout.load_more, this, false);
		// The header goes first and the footer last in child order; their final positions come
		// from onLayout.
		addView(headView, 0);
		addView(footView);
		headIcon = (ImageView) headView.findViewById(R.id.arrow);
		headProgress = headView.findViewById(R.id.pull_to_head_progress);
		headText = (TextView) headView.findViewById(R.id.state_tv);
		footIcon = (ImageView) footView.findViewById(R.id.arrow);
		footProgress = footView.findViewById(R.id.pull_to_refresh_progress);
		footText = (TextView) footView.findViewById(R.id.load_tv);
		changeState(INIT);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	private void changeState(int to) {
		state = to;
		switch (to) {
		case INIT:
			headIcon.clearAnimation();
			headIcon.setImageResource(R.drawable.pull_icon_big);
			headIcon.setVisibility(View.VISIBLE);
			headProgress.setVisibility(View.GONE);
			headText.setText(R.string.pull_to_refresh);
			footIcon.clearAnimation();
			footIcon.setImageResource(R.drawable.pullup_icon_big);
			footIcon.setVisibility(View.VISIBLE);
			footProgress.setVisibility(View.GONE);
			footText.setText(R.string.pullup_to_load);
			break;
		case RELEASE_TO_REFRESH:
			headText.setText(R.string.release_to_refresh);
			headIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.reverse_anim));
			break;
		case REFRESHING:
			headIcon.clearAnimation();
			headIcon.setVisibility(View.GONE);
			headProgress.setVisibility(View.VISIBLE);
			headText.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			footText.setText(R.string.release_to_load);
			footIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.reverse_anim));
			break;
		case LOADING:
			footIcon.clearAnimation();
			footIcon.setVisibility(View.GONE);
			footProgress.setVisibility(View.VISIBLE);
			footText.setText(R.string.loading);
			break;
		default:
			break;
		}
	}

	/** 刷新结束，0 成功，其他失败 */
	public void refreshFinish(int result) {
		headProgress.setVisibility(View.GONE);
		headIcon.setVisibility(View.VISIBLE);
		headIcon.setImageResource(result == 0 ? R.drawable.refresh_succeed : R.drawable.refresh_failed);
		headText.setText(result == 0 ? R.string.refresh_succeed : R.string.refresh_fail);
		done();
	}

	/** 加载结束，0 成功，其他失败 */
	public void loadmoreFinish(int result) {
		footProgress.setVisibility(View.GONE);
		footIcon.setVisibility(View.VISIBLE);
		footIcon.setImageResource(result == 0 ? R.drawable.load_succeed : R.drawable.load_failed);
		footText.setText(result == 0 ? R.string.load_succeed : R.string.load_fail);
		done();
	}

	private void done() {
		// The state is set directly, not through changeState, so the result icon and text stay on
		// screen during the delay. No new drag can start in the meantime.
		state = DONE;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				changeState(INIT);
				handler.post(back);
			}
		}, 1000);
	}

	private boolean canPull(boolean down) {
		if (!(pullableView instanceof Pullable)) {
			return false;
		}
		return down ? ((Pullable) pullableView).canPullDown() : ((Pullable) pullableView).canPullUp();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			pulling = false;
			cancelSent = false;
			// Stops any easing so the finger picks up from the current offsets.
			handler.removeCallbacks(back);
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			// Halved, so the views move half as far as the finger.
			float dy = (y - lastY) / 2;// 阻力
			lastY = y;
			// A drag starts only from INIT, once the finger has passed the touch slop from the
			// down point; for example, with a 16 px slop nothing moves before 16 px.
			if (!pulling && state == INIT && Math.abs(y - downY) > touchSlop && dy != 0) {
				boolean down = dy > 0;
				// A downward drag needs the footer closed and either the header already out or the
				// content at its top. An upward drag needs the mirror of this.
				if (down ? pullUpY == 0 && (pullDownY > 0 || canPull(true)) : pullDownY == 0 && (pullUpY < 0 || canPull(false))) {
					pulling = true;
					pullDown = down;
				}
			}
			if (pulling) {
				if (pullDown) {
					pullDownY = Math.max(0, pullDownY + dy);
				} else {
					pullUpY = Math.min(0, pullUpY + dy);
				}
				// A header beyond its own height arms a refresh and a footer beyond its own height
				// arms a load; anything less falls back to INIT.
				int to = pullDownY > 0 && pullDownY >= refreshDist ? RELEASE_TO_REFRESH
						: pullUpY < 0 && -pullUpY >= loadDist ? RELEASE_TO_LOAD : INIT;
				if (to != state) {
					changeState(to);
				}
				requestLayout();
				if (!cancelSent) {// 内容控件不再处理这次手势
					cancelSent = true;
					// The cancel copy is sent only once per drag, and later moves are not passed
					// to the children at all.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The easing is posted on every release, including gestures that never became drags.
			handler.post(back);
			if (pulling) {
				pulling = false;
				if (state == RELEASE_TO_REFRESH) {
					changeState(REFRESHING);
					if (mListener != null) {
						mListener.onRefresh(this);
					}
				} else if (state == RELEASE_TO_LOAD) {
					changeState(LOADING);
					if (mListener != null) {
						mListener.onLoadMore(this);
					}
				}
				// The release is not passed on, because the content has already received a cancel.
				return true;
			}
			break;
		default:
			break;
		}
		super.dispatchTouchEvent(ev);
		// Always reports the event as handled, whatever the children returned.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// These are read on every layout, so the thresholds follow the measured heights of the
		// header and footer.
		refreshDist = headView.getMeasuredHeight();
		loadDist = footView.getMeasuredHeight();
		// Only one offset is nonzero during a drag, so this is how far the whole stack moves. The
		// header sits just above the content and the footer just below the layout's bottom edge.
		int offset = (int) (pullDownY + pullUpY);
		headView.layout(0, offset - refreshDist, r - l, offset);
		if (pullableView != null) {
			pullableView.layout(pullableView.getLeft(), pullableView.getTop() + offset,
					pullableView.getRight(), pullableView.getBottom() + offset);
		}
		footView.layout(0, b - t + offset, r - l, b - t + offset + loadDist);
	}
}
