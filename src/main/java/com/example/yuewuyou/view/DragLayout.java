/*
 * A FrameLayout whose first child is a menu and second a main panel; dragging right shifts the
 * panel by up to 60% of the width to show the menu. onInterceptTouchEvent claims a gesture only
 * when it is horizontal past the touch slop and no scrollable child wants it. onTouchEvent then
 * moves the panel and, on release, opens or closes it by velocity and position. All movement goes
 * through moveMain, which clamps the offset, keeps mainLeft matched to the panel, toggles menu
 * visibility and fires the DragListener callbacks. animateTo drives moveMain through a
 * ValueAnimator.
 */
package com.example.yuewuyou.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * 仿QQ侧滑：第0个子View为左侧菜单，第1个子View为主界面，向右拖动主界面露出菜单
 */
public class DragLayout extends FrameLayout {

	public interface DragListener {
		void onOpen();

		void onClose();

		void onDrag(float percent);
	}

	private ViewGroup vg_left, vg_main;
	private DragListener dragListener;
	private int range; // 主界面最大右移距离
	private int mainLeft; // 主界面当前右移距离
	private boolean opened;
	private boolean dragging;
	private float downX, downY, lastX;
	private int touchSlop, minVelocity;
	private VelocityTracker tracker;
	private ValueAnimator animator;

	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		// The fling threshold is four times the system minimum, so only a clear flick decides by
		// speed.
		minVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vg_left = (ViewGroup) getChildAt(0);
		vg_main = (ViewGroup) getChildAt(1);
		vg_left.setVisibility(View.INVISIBLE); // 关闭时菜单不接收触摸
	}

	public void setDragListener(DragListener l) {
		dragListener = l;
	}

	public ViewGroup getVg_left() {
		return vg_left;
	}

	public ViewGroup getVg_main() {
		return vg_main;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, width 1000 gives range 600; an open panel snaps to the new range.
		range = (int) (w * 0.6f);
		if (opened || mainLeft > range) {
			mainLeft = range;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout puts children back at their laid-out positions, so the saved offset is applied
		// again.
		vg_main.offsetLeftAndRight(mainLeft);
	}

	public void open() {
		animateTo(range);
	}

	public void close() {
		animateTo(0);
	}

	private void animateTo(int target) {
		stopAnimation();
		// range is 0 until the first size change, so the request is retried after a post and
		// dropped if range is still 0.
		if (range == 0) {
			// 尚未测量，等布局后再执行
			final boolean toOpen = target > 0;
			post(new Runnable() {
				public void run() {
					if (range > 0) {
						animateTo(toOpen ? range : 0);
					}
				}
			});
			return;
		}
		if (target == mainLeft) {
			// Already at the target: moveMain still runs so that visibility and listeners are
			// refreshed.
			moveMain(target);
			return;
		}
		animator = ValueAnimator.ofInt(mainLeft, target);
		// Duration scales with distance: the full range takes 300 ms and half of it 175 ms.
		animator.setDuration(250L * Math.abs(target - mainLeft) / range + 50);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				moveMain((Integer) a.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void stopAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	// 移动主界面并通知监听器
	private void moveMain(int left) {
		left = Math.max(0, Math.min(range, left));
		// offsetLeftAndRight takes a delta, so it must run before mainLeft is updated.
		vg_main.offsetLeftAndRight(left - mainLeft);
		mainLeft = left;
		vg_left.setVisibility(left == 0 ? View.INVISIBLE : View.VISIBLE);
		invalidate();
		if (dragListener != null) {
			dragListener.onDrag(range == 0 ? 0 : (float) left / range);
		}
		// opened changes only at the two ends, so onOpen and onClose fire once per full open or
		// close.
		if (left == range && !opened) {
			opened = true;
			if (dragListener != null) {
				dragListener.onOpen();
			}
		} else if (left == 0 && opened) {
			opened = false;
			if (dragListener != null) {
				dragListener.onClose();
			}
		}
	}

	// 触点是否落在主界面（考虑缩放后的位置）上
	private boolean onMain(float x) {
		float s = vg_main.getScaleX();
		// At scale s around its centre, the panel's visible left edge moves right by
		// width*(1-s)/2; width 1000 at scale 0.8 adds 100.
		return x >= vg_main.getLeft() + vg_main.getWidth() * (1 - s) / 2;
	}

	// 触点下的子View能否向左滚动（如ViewPager不在第一页），能则不拦截
	private boolean canScrollLeft(View v, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View c = g.getChildAt(i);
				// Adds the parent's scroll to get child coordinates; the topmost child is checked
				// first.
				int cx = x + v.getScrollX(), cy = y + v.getScrollY();
				if (c.getVisibility() == View.VISIBLE && cx >= c.getLeft() && cx < c.getRight()
						&& cy >= c.getTop() && cy < c.getBottom()
						&& canScrollLeft(c, cx - c.getLeft(), cy - c.getTop())) {
					return true;
				}
			}
		}
		return v.canScrollHorizontally(-1);
	}

	// 判断是否开始横向拖动
	private boolean checkDrag(float x, float y) {
		float dx = x - downX, dy = y - downY;
		if (Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(dy)) {
			return false;
		}
		// While closed, a leftward drag, or one a child under the finger can scroll, is left to
		// the children.
		if (mainLeft == 0 && (dx < 0 || canScrollLeft(vg_main, (int) downX - vg_main.getLeft(),
				(int) downY - vg_main.getTop()))) {
			return false;
		}
		dragging = true;
		lastX = x;
		// Once dragging starts, ancestors may not take the rest of the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			if (animator != null && animator.isRunning()) {
				// 动画中按下：停止动画，从当前位置接着拖
				stopAnimation();
				dragging = true;
				return true;
			}
			// 打开状态下点在主界面上：交给自身处理（点击关闭）
			return mainLeft > 0 && onMain(downX);
		case MotionEvent.ACTION_MOVE:
			return dragging || checkDrag(ev.getX(), ev.getY());
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || checkDrag(x, ev.getY())) {
				moveMain(mainLeft + (int) (x - lastX));
				lastX = x;
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				tracker.computeCurrentVelocity(1000);
				float v = tracker.getXVelocity();
				// A fast right fling opens and a fast left fling closes; otherwise the panel opens
				// only if it is past halfway, so range 600 needs mainLeft above 300.
				if (v > minVelocity || (v > -minVelocity && mainLeft > range / 2)) {
					open();
				} else {
					close();
				}
			} else if (mainLeft > 0 && onMain(x)) {
				close(); // 打开时点击主界面关闭
			}
			dragging = false;
			// The tracker is released at the end of each gesture and obtained again on the next
			// event.
			tracker.recycle();
			tracker = null;
			return true;
		default:
			return true;
		}
	}
}
