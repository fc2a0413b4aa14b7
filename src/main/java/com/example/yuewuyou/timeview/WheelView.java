/*
 * Shows adapter items as a vertical wheel, with the current item on the central band. Touches go
 * to a GestureDetector: onScroll passes pixel deltas to doScroll, which adds them to
 * scrollingOffset and steps currentItem each time a full itemHeight is crossed. onFling starts the
 * Scroller, and the animator Runnable replays the Scroller positions through doScroll on the
 * main-thread Handler every FRAME_DELAY ms. When motion ends, justify animates the leftover offset
 * to a row boundary and finishScrolling clears the flags. Every change of currentItem goes through
 * changeItem, which notifies the listeners.
 */
package com.example.yuewuyou.timeview;

import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * 滚轮选择控件：上下拖动或快速滑动，停下后自动对齐到最近的一项，中间一项为选中项
 */
public class WheelView extends View {
	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int JUSTIFY_DURATION = 300;
	private static final int FRAME_DELAY = 16;
	private static final int VALUE_BG_COLOR = 0xFFE3F2FD;
	private static final int LINE_COLOR = 0xFF90CAF9;
	private static final int VALUE_TEXT_COLOR = 0xFF1E88E5;
	private static final int ITEMS_TEXT_COLOR = 0xFF888888;

	private WheelAdapter adapter;
	private int currentItem;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	private boolean cyclic;
	private String label;
	private int itemHeight;
	private Paint paint;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * touching, scrolling and justifying gate the animator: it stops while a finger is down and
	 * after finishScrolling.
	 */
	private boolean touching;
	private boolean scrolling;
	private boolean justifying;
	// 内容相对当前项的偏移(像素)，正数表示向下拖
	private int scrollingOffset;
	/**
	 * The Scroller reports absolute positions starting from 0, so only the difference from the
	 * last applied Y is passed to doScroll.
	 */
	private int lastScrollY;
	private Handler animHandler = new Handler(Looper.getMainLooper());
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	// 惯性滑动和对齐的动画
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			// A new touch or finishScrolling stops the loop even if a post is already queued.
			if (!scrolling || touching) {
				return;
			}
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				int delta = y - lastScrollY;
				lastScrollY = y;
				if (delta != 0) {
					doScroll(delta);
				}
				animHandler.postDelayed(this, FRAME_DELAY);
			} else if (justifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		// This also sets itemHeight, which doScroll divides by, so it has to be nonzero.
		setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics()));
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is required for the detector to report the later scroll
				// and fling events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the old position minus the new one, so it is negated to get a
				// downward-positive delta like scrollingOffset.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x3FFFFFFF, 0x3FFFFFFF);
				return true;
			}
		});
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		// Keeps currentItem inside the new count; with a 30-item adapter, index 30 becomes 29.
		// This bypasses changeItem, so listeners are not told.
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// Cyclic wheels wrap an out-of-range index (13 in 12 items becomes 1); other wheels clamp
		// it to the ends.
		index = cyclic ? wrap(index, count) : Math.max(0, Math.min(index, count - 1));
		scroller.forceFinished(true);
		scrollingOffset = 0;
		if (scrolling) {
			finishScrolling();
		}
		changeItem(index);
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	// 选中项后面显示的单位，如"年"
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	// 字号(像素)，行高是字号的两倍
	public void setTextSize(int size) {
		if (size <= 0) {
			return;
		}
		paint.setTextSize(size);
		itemHeight = size * 2;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private static int wrap(int index, int count) {
		// Java's remainder keeps the sign, so negative results are shifted up: -1 in 12 gives 11.
		index %= count;
		return index < 0 ? index + count : index;
	}

	private void changeItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	// 移动delta像素，越过整行时切换当前项
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		scrollingOffset += delta;
		// Integer division truncates toward zero, so steps counts whole rows in either direction.
		// With itemHeight 60 and offset 130, steps is 2: the item moves up two and offset 10 is
		// left.
		int steps = scrollingOffset / itemHeight;
		int pos = cyclic ? wrap(currentItem - steps, count)
				: Math.max(0, Math.min(currentItem - steps, count - 1));
		// A non-cyclic wheel subtracts only the rows it actually moved after clamping, so
		// overshoot past an end stays in the offset and is cleared below.
		scrollingOffset -= (cyclic ? steps : currentItem - pos) * itemHeight;
		if (!cyclic && (pos == 0 && scrollingOffset > 0 || pos == count - 1 && scrollingOffset < 0)) {
			// 到头了
			scrollingOffset = 0;
			scroller.forceFinished(true);
		}
		changeItem(pos);
		invalidate();
	}

	private void startScrolling() {
		justifying = false;
		scrolling = true;
	}

	// 对齐到最近的一项
	private void justify() {
		int delta;
		// Picks the nearest row boundary. With itemHeight 60, offset 40 animates +20 onto the next
		// row, and offset 20 animates -20 back.
		if (scrollingOffset > itemHeight / 2) {
			delta = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			delta = -itemHeight - scrollingOffset;
		} else {
			delta = -scrollingOffset;
		}
		if (delta == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
		runAnimation();
	}

	private void runAnimation() {
		// Removing first keeps at most one animator chain posted.
		animHandler.removeCallbacks(animator);
		animHandler.post(animator);
	}

	private void finishScrolling() {
		animHandler.removeCallbacks(animator);
		justifying = false;
		scrolling = false;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			scroller.forceFinished(true);
			animHandler.removeCallbacks(animator);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		// This is true only when the up event triggered onFling, which leaves the Scroller
		// running.
		boolean fling = gestureDetector.onTouchEvent(event) && action == MotionEvent.ACTION_UP && !scroller.isFinished();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			if (fling) {
				runAnimation();
			} else if (scrolling) {
				// A drag ended without a fling, so align. A tap never sets scrolling and does
				// nothing.
				justify();
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is (longest item + label length + 2) characters, times the text size in pixels.
		int chars = (adapter == null ? 0 : adapter.getMaximumLength()) + (label == null ? 0 : label.length()) + 2;
		int width = (int) (chars * paint.getTextSize());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int centerY = getHeight() / 2;
		int half = itemHeight / 2;
		// 中间选中条
		paint.setColor(VALUE_BG_COLOR);
		canvas.drawRect(0, centerY - half, width, centerY + half, paint);
		paint.setColor(LINE_COLOR);
		canvas.drawLine(0, centerY - half, width, centerY - half, paint);
		canvas.drawLine(0, centerY + half, width, centerY + half, paint);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// One extra row is drawn on each side so rows sliding in are already visible; 5 visible
		// items give i from -3 to 3.
		int range = visibleItems / 2 + 1;
		for (int i = -range; i <= range; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = wrap(index, count);
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			int y = centerY + i * itemHeight + scrollingOffset;
			boolean selected = Math.abs(y - centerY) < half;
			if (selected && label != null) {
				text += label;
			}
			paint.setColor(selected ? VALUE_TEXT_COLOR : ITEMS_TEXT_COLOR);
			paint.setFakeBoldText(selected);
			// Subtracting half of ascent plus descent centres the glyphs vertically on y.
			canvas.drawText(text, width / 2f, y - (fm.ascent + fm.descent) / 2f, paint);
		}
		paint.setFakeBoldText(false);
	}
}
