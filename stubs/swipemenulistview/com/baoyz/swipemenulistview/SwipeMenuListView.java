// Stand-in for the unserved library com.baoyz.swipemenulistview, written from GuardianActivity's calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * 左滑显示菜单的ListView：每行 = 原来的行 + 菜单项，左滑露出菜单，右滑或点别处收起
 */
public class SwipeMenuListView extends ListView {

	public static interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private static final int NONE = 0, SWIPE = 1, SKIP = 2, BLOCK = 3;
	private SwipeMenuCreator mCreator;
	private OnMenuItemClickListener mMenuListener;
	private int mMode;
	private float mDownX, mDownY;
	private int mStartScroll;
	private MenuRow mTouchRow, mOpenRow;
	private int mSlop;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
		mMenuListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	private void down(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mMode = NONE;
		int pos = pointToPosition((int) mDownX, (int) mDownY);
		View v = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
		mTouchRow = v instanceof MenuRow ? (MenuRow) v : null;
		if (mOpenRow != null) {
			boolean onMenu = mTouchRow == mOpenRow && mDownX >= mOpenRow.getRight() - mOpenRow.menuWidth;
			if (!onMenu) {// 点在别处：只收起菜单
				mOpenRow.smoothTo(0);
				mOpenRow = null;
				mMode = BLOCK;
			}
		}
		if (mTouchRow != null) {
			mStartScroll = mTouchRow.getScrollX();
		}
	}

	/** 判断是否开始横向滑动 */
	private boolean checkSwipe(MotionEvent ev) {
		if (mMode == NONE) {
			float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
			if (dx > mSlop && dx > dy && mTouchRow != null && mTouchRow.menuWidth > 0) {
				mMode = SWIPE;
				MotionEvent cancel = MotionEvent.obtain(ev);// 取消列表自己的按下、点击
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			} else if (dy > mSlop) {
				mMode = SKIP;
			}
		}
		return mMode == SWIPE || mMode == BLOCK;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			down(ev);
			if (mMode == BLOCK) {
				return true;
			}
		} else if (action == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			checkSwipe(ev);
		}
		if (mMode != SWIPE && mMode != BLOCK) {
			return super.onTouchEvent(ev);
		}
		if (mMode == SWIPE) {
			if (action == MotionEvent.ACTION_MOVE) {
				int x = mStartScroll + (int) (mDownX - ev.getX());
				mTouchRow.scrollTo(Math.max(0, Math.min(mTouchRow.menuWidth, x)), 0);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// This stub opens the row only when it is dragged past half the menu width. The
				// library's SwipeMenuLayout also opens it on a fast leftward fling, even when the
				// drag is shorter.
				boolean open = mTouchRow.getScrollX() > mTouchRow.menuWidth / 2;
				mTouchRow.smoothTo(open ? mTouchRow.menuWidth : 0);
				mOpenRow = open ? mTouchRow : null;
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mMode = NONE;
		}
		return true;
	}

	/** 一行：内容占满宽度，菜单项排在右边（滑动时露出） */
	private class MenuRow extends ViewGroup {
		View content;
		SwipeMenu menu;
		int position, menuWidth;
		Scroller scroller;

		MenuRow(Context context, View view, SwipeMenu swipeMenu) {
			super(context);
			content = view;
			menu = swipeMenu;
			scroller = new Scroller(context);
			addView(content);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = items.get(i);
				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER);
				tv.setBackgroundDrawable(item.getBackground());
				tv.setText(item.getTitle());
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				tv.setTextColor(item.getTitleColor());
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						smoothTo(0);
						mOpenRow = null;
						if (mMenuListener != null) {
							mMenuListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				addView(tv, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
		}

		void setContent(View view) {
			if (view != content) {
				removeView(content);
				content = view;
				addView(view, 0);
			}
		}

		Runnable step = new Runnable() {
			@Override
			public void run() {
				if (scroller.computeScrollOffset()) {
					scrollTo(scroller.getCurrX(), 0);
					postDelayed(this, 16);
				}
			}
		};

		void smoothTo(int x) {
			scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 250);
			removeCallbacks(step);
			post(step);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
			int h = content.getMeasuredHeight();
			for (int i = 1; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int x = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
				x += child.getMeasuredWidth();
			}
		}
	}

	/** 包住原适配器：数据照旧取自原适配器，行外面套上菜单 */
	private class MenuAdapter implements WrapperListAdapter {
		private ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row;
			if (convertView instanceof MenuRow && (mCreator == null || ((MenuRow) convertView).menuWidth > 0)) {
				row = (MenuRow) convertView;
				row.setContent(mAdapter.getView(position, row.content, parent));
				row.scroller.abortAnimation();
				row.scrollTo(0, 0);
				if (mOpenRow == row) {
					mOpenRow = null;
				}
			} else {
				SwipeMenu menu = new SwipeMenu(getContext());
				if (mCreator != null) {
					mCreator.create(menu);
				}
				row = new MenuRow(getContext(), mAdapter.getView(position, null, parent), menu);
			}
			row.position = position;
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
