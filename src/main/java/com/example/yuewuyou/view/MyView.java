/*
 * Wraps an inflated layout of a header frame and a ListView, and scrolls the whole content
 * vertically like a curtain between a closed position and an open one at scrollY 0. Clicks on the
 * frame and vertical swipes on the list both call startMoveAnim, which starts the Scroller that
 * computeScroll applies frame by frame. isMove turns true only once the Scroller is idle, and
 * onTouch swallows every gesture until then. When open, swiping up at the list end asks the
 * load-more listener for data; when closed, pulling down at the top drives a header state machine
 * that can call the refresh listener. Callers feed rows through setAdapter and signal completion
 * with onRefreshComplete or onLoadMoreComplete.
 */
package com.example.yuewuyou.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.example.yuewuyou.R;
import com.example.yuewuyou.activity.ExitApplication;
import com.example.yuewuyou.adapter.ViewAdapter;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.List;
import java.util.Map;

// Curtain-style view with a pull-to-refresh / load-more list
public class MyView extends RelativeLayout implements View.OnTouchListener
{
	/**
	 * The header is hidden by a top padding of minus this value, and drag offsets are added to it.
	 */
	private int mHeadViewHeight; // header view height
	private int mHeadViewWidth; // header view width
	/**
	 * Recorded on ACTION_DOWN, or on the first ACTION_MOVE of a pull; ACTION_UP compares against
	 * it to tell an upward swipe from a downward one.
	 */
	private int mStartY;
	/**
	 * Starts false, so touches are swallowed until computeScroll first runs with the Scroller
	 * idle; startMoveAnim and each scroll step clear it again.
	 */
	private boolean isMove;// set once the scroll animation has finished
	private TextView tv, title;
	private ImageView img, arrow;
	private FrameLayout viewfl;
	private LinearLayout mHeadRootView, mEndRootView;
	private ProgressBar mEndLoadProgressBar;
	private TextView mEndLoadTipsTextView;
	/**
	 * True once mStartY holds the start of the current pull; cleared on ACTION_UP at the top of a
	 * closed curtain.
	 */
	private boolean mIsRecorded;
	private boolean mIsBack;
	/**
	 * Only ever assigned 0, so the index checks in onTouch depend on mIsRecorded alone.
	 */
	private int mFirstItemIndex;
	/**
	 * One of the four header states; changeHeadViewByState applies each state's effect to the
	 * header.
	 */
	private int mHeadState;
	/**
	 * ENDINT_LOADING while a load-more runs, otherwise one of the two done states.
	 */
	private int mEndState;
	/**
	 * Full height of the inflated content, read after layout. The curtain moves by half of it,
	 * less an offset chosen by display height.
	 */
	private int curtainHeight;
	private View view;

	private boolean mCanLoadMore = false;
	private boolean mCanRefresh = false;
	private boolean mIsAutoLoadMore = false;
	private boolean mIsMoveToFirstItemAfterRefresh = false;
	private boolean mIsDoRefreshOnUIChanged = false;
	/**
	 * True when the curtain has been sent to scrollY 0 and shows the whole list. It flips as soon
	 * as the animation starts, not when it ends.
	 */
	private boolean isOpen = false;
	/**
	 * True from the start of a refresh spin until handler message 1; onTouch swallows every touch
	 * meanwhile.
	 */
	private boolean cartoon = false;
	private ListView ViewList;
	
	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;
	
	/**
	 * Default display height in pixels, which selects the offset of the closed position.
	 */
	private int wheight;
	/**
	 * AccelerateInterpolator makes each curtain move speed up toward its end.
	 */
	private Scroller mScroller;
	private ViewAdapter adapter;
	private Context mContext;
	/**
	 * Spin animation from R.anim.tip, set to a linear interpolator and applied to the arrow during
	 * a refresh.
	 */
	private Animation operatingAnim;

	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	private static final int ENDINT_LOADING = 1;
	private static final int ENDINT_AUTO_LOAD_DONE = 3;
	/**
	 * A 150-pixel drag moves the header by 75.
	 */
	private static final int RATIO = 2;// drag distance divisor
	private static final int ENDINT_MANUAL_LOAD_DONE = 2;

	public MyView(Context context)
	{
		super(context);
		init(context);
	}

	public MyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public MyView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressLint("InflateParams")
	private void init(Context context)
	{
		mContext=context;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    wheight = wm.getDefaultDisplay().getHeight();  
	    System.out.println("\u5c4f\u5e55\uff1a" + wheight);
		
	    operatingAnim = AnimationUtils.loadAnimation(context, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator(); 
		operatingAnim.setInterpolator(lin); 

		Interpolator interpolator = new AccelerateInterpolator();
		mScroller = new Scroller(context, interpolator);
		
		setBackgroundColor(Color.argb(0, 0, 0, 0));

		view = LayoutInflater.from(mContext).inflate(R.layout.view,null);
		ViewList = (ListView) view.findViewById(R.id.view_list);
		viewfl = (FrameLayout) view.findViewById(R.id.view_fl);
		tv = (TextView) view.findViewById(R.id.header_tv);
		title = (TextView) view.findViewById(R.id.viewtitle);
		img = (ImageView) view.findViewById(R.id.data_null);
		arrow = (ImageView) view.findViewById(R.id.arrow);
		// UNSPECIFIED specs give the frame's natural height before it is attached; a 200-pixel
		// frame makes the text view 100 high.
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		viewfl.measure(w, h);
		int height = viewfl.getMeasuredHeight();
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) tv.getLayoutParams();
		linearParams.height = height / 2;
		tv.setLayoutParams(linearParams);
		addView(view);

		// Both helpers use ViewList, so they must run after the layout is inflated.
		addHeadView();
		addFooterView();
		
		// once laid out, scroll the curtain to its closed position
		viewfl.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The view's height is known only after layout, which is why this runs in a posted
				// Runnable. A negative scrollY pushes the content down. For example, with
				// curtainHeight 1000 on an 800-pixel display this becomes scrollTo(0, -470).
				curtainHeight = view.getHeight();
				if (wheight == 800) {
					scrollTo(0, -curtainHeight / 2 + 30);
				}else if (wheight == 960) {
					scrollTo(0, -curtainHeight / 2 + 100);
				}else {
					scrollTo(0, -curtainHeight / 2 + 120);
				}
			}
		});

		ViewList.setOnTouchListener(this);

		// Toggles the curtain. Opening scrolls by -getScrollY so the move always ends at 0; from
		// scrollY -470 it moves by 470.
		viewfl.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isOpen)
				{
					if (wheight == 800) {
						// From 0, with curtainHeight 1000 on an 800-pixel display, this ends at
						// -470, the same closed position init applies.
						startMoveAnim(getScrollY(), getScrollY() - curtainHeight / 2 + 30, 100);
					}else if (wheight == 960) {
						startMoveAnim(getScrollY(), getScrollY() - curtainHeight / 2 + 100, 100);
					}else {
						startMoveAnim(getScrollY(), getScrollY() - curtainHeight / 2 + 120, 100);
					}
					isOpen = false;
				}else
				{
					startMoveAnim(getScrollY(),-getScrollY(), 100);
					isOpen = true;
				}
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (!cartoon&&isMove)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (mFirstItemIndex == 0 && !mIsRecorded)
					{
						mIsRecorded = true;
						mStartY = (int) event.getY();
					}else if (mFirstItemIndex == 0 && mIsRecorded)
					{
						mStartY = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					int _upY = (int) event.getY();
					// The finger went up the screen. When open this may start load-more; when
					// closed it opens the curtain.
					if (mStartY>_upY)
					{
						if (isOpen)
						{
							// getCount includes the header and footer views. A load still running is not
							// started again.
							if (ViewList.getLastVisiblePosition() == ViewList.getCount() - 1 && mEndState != ENDINT_LOADING)
							{
								mEndState = ENDINT_LOADING;
								onLoadMore();
								// Shows the footer with its progress bar and loading tip.
								changeEndViewByState();
							}
						}else
						{
							startMoveAnim(getScrollY(),-getScrollY(), 100);
							isOpen = true;
						}
					}else
					{
						// The finger went down or did not move, so a plain tap also lands here.
						// Open and at the top: reset the header and close. Closed: a pull that
						// reached RELEASE_TO_REFRESH starts a refresh.
						if (isOpen)
						{
							if (ViewList.getFirstVisiblePosition() == 0)
							{
								// DONE also schedules handler message 1 for 3000 ms later.
								mHeadState = DONE;
								changeHeadViewByState();
								if (wheight == 800) {
									startMoveAnim(getScrollY(), getScrollY() - curtainHeight / 2 + 30, 100);
								}else if (wheight == 960) {
									startMoveAnim(getScrollY(), getScrollY() - curtainHeight / 2 + 100, 100);
								}else {
									startMoveAnim(getScrollY(), getScrollY() - curtainHeight / 2 + 120, 100);
								}
								isOpen = false;
							}
						}else
						{
							if (ViewList.getFirstVisiblePosition() == 0)
							{
								if (mHeadState != REFRESHING)
								{
									// The two checks run in order, so a PULL_TO_REFRESH that
									// becomes DONE fails the second test and no refresh starts.
									if (mHeadState == PULL_TO_REFRESH)
									{
										mHeadState = DONE;
										changeHeadViewByState();
									}
									if (mHeadState == RELEASE_TO_REFRESH)
									{
										mHeadState = REFRESHING;
										changeHeadViewByState();
										// Entering REFRESHING also set cartoon, so touches stay
										// blocked until message 1 arrives.
										isMove = false;
										onRefresh();
									}
								}

								mIsRecorded = false;
								mIsBack = false;
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Half the finger's travel moves the header between DONE, PULL_TO_REFRESH and
					// RELEASE_TO_REFRESH, and the padding below makes the header follow the
					// finger.
					int _TempY = (int) event.getY();
						if (!mIsRecorded && mFirstItemIndex == 0)
						{
							mIsRecorded = true;
							mStartY = _TempY;
						}
						if (mHeadState != REFRESHING && mIsRecorded)
						{
							if (mHeadState == RELEASE_TO_REFRESH)
							{
								// Dragged back under half the header height, fall back to pulling;
								// dragged back above the start, return to DONE.
								if ((_TempY - mStartY) / RATIO < mHeadViewHeight / 2 && (_TempY - mStartY) > 0)
								{
									mHeadState = PULL_TO_REFRESH;
									changeHeadViewByState();
								}else if (_TempY - mStartY <= 0)
								{
									mHeadState = DONE;
									changeHeadViewByState();
								}
							}
							if (mHeadState == PULL_TO_REFRESH)
							{
								// pulled far enough: releasing will refresh
								if ((_TempY - mStartY) / RATIO >= 60)
								{
									mHeadState = RELEASE_TO_REFRESH;
									mIsBack = true;
									changeHeadViewByState();
								}else if (_TempY - mStartY <= 0)
								{
									mHeadState = DONE;
									changeHeadViewByState();
								}
							}
							if (mHeadState == DONE)
							{
								if (_TempY - mStartY > 0)
								{
									mHeadState = PULL_TO_REFRESH;
									changeHeadViewByState();
								}
							}
							// update the header's top padding while dragging
							if (mHeadState == PULL_TO_REFRESH)
							{
								// For a 100-pixel header and an 80-pixel drag, padding is -100 +
								// 40 = -60, so 40 pixels of header show.
								mHeadRootView.setPadding(0, -1 * mHeadViewHeight + (_TempY - mStartY) / RATIO, 0, 0);
							}
							if (mHeadState == RELEASE_TO_REFRESH)
							{
								mHeadRootView.setPadding(0, (_TempY - mStartY) / RATIO - mHeadViewHeight, 0, 0);
							}
						}
					break;
				default:
					break;
			}
		}else
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The header must be measured before layout, because its hidden padding and all drag padding
	 * derive from its height. It is added as a non-selectable list header.
	 */
	private void addHeadView()
	{
		mHeadRootView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_header, null);
		measureView(mHeadRootView);
		mHeadViewHeight = mHeadRootView.getMeasuredHeight();
		mHeadViewWidth = mHeadRootView.getMeasuredWidth();
		mHeadRootView.setPadding(0, -1 * mHeadViewHeight, 0, 0);
		mHeadRootView.invalidate();
		ViewList.addHeaderView(mHeadRootView, null, false);
		mHeadState = DONE;
		changeHeadViewByState();
	}

	/**
	 * mIsAutoLoadMore is false unless changed, so the footer starts in ENDINT_MANUAL_LOAD_DONE, a
	 * state that changeEndViewByState leaves as it is.
	 */
	private void addFooterView()
	{
		mEndRootView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_footer, null);
		mEndRootView.setVisibility(View.VISIBLE);

		mEndLoadProgressBar = (ProgressBar) mEndRootView.findViewById(R.id.pull_to_refresh_progress);
		mEndLoadTipsTextView = (TextView) mEndRootView.findViewById(R.id.load_more);

		ViewList.addFooterView(mEndRootView);

		if (mIsAutoLoadMore)
		{
			mEndState = ENDINT_AUTO_LOAD_DONE;
		}else
		{
			mEndState = ENDINT_MANUAL_LOAD_DONE;
		}
	}

	/**
	 * The progress bar is shown only when a listener exists to do the loading.
	 */
	private void onLoadMore()
	{
		if (null != mLoadMoreListener)
		{
			mEndLoadProgressBar.setVisibility(View.VISIBLE);
			mLoadMoreListener.onLoadMore();
		}
	}
	
	/**
	 * Null is ignored. A footer is added only when the list has none, so repeated calls don't
	 * stack footers.
	 */
	public void setOnLoadListener(OnLoadMoreListener loadMoreListener)
	{
		if (loadMoreListener != null)
		{
			mLoadMoreListener = loadMoreListener;
			mCanLoadMore = true;

			if (mCanLoadMore)
			{
				if (ViewList.getFooterViewsCount() == 0)
				{
					addFooterView();
				}
			}
		}
	}

	/**
	 * ENDINT_LOADING shows the whole footer with its loading tip, ENDINT_AUTO_LOAD_DONE hides it,
	 * and the manual done state changes nothing.
	 */
	private void changeEndViewByState()
	{
		switch (mEndState)
		{
			case ENDINT_LOADING:
				mEndRootView.setVisibility(VISIBLE);
				mEndLoadProgressBar.setVisibility(VISIBLE);
				mEndLoadTipsTextView.setVisibility(VISIBLE);
				mEndLoadTipsTextView.setText("\u52a0\u8f7d\u6570\u636e\u4e2d...");
				break;
			case ENDINT_AUTO_LOAD_DONE:
				mEndLoadProgressBar.setVisibility(GONE);
				mEndRootView.setVisibility(GONE);
				mEndLoadTipsTextView.setVisibility(GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Call after a load-more finishes; this hides the footer and lets the next upward swipe at the
	 * list end load again.
	 */
	public void onLoadMoreComplete()
	{
		mEndState = ENDINT_AUTO_LOAD_DONE;
		changeEndViewByState();
	}
	
	/**
	 * PULL_TO_REFRESH only clears mIsBack, and REFRESHING starts the spin. DONE hides the header
	 * and queues message 1, which stops the spin 3000 ms later.
	 */
	private void changeHeadViewByState()
	{
		switch (mHeadState)
		{
			case PULL_TO_REFRESH:
				if (mIsBack)
				{
					mIsBack = false;
				}
				break;
			case REFRESHING:
				changeHeaderViewRefreshState();
				break;
			case DONE:
				mHeadRootView.setPadding(0, -1 * mHeadViewHeight, 0, 0);
				mHandler.sendEmptyMessageDelayed(1, 3000);
				break;
			default:
				break;
		}
	}

	// hides the header and starts the refresh animation
	private void changeHeaderViewRefreshState()
	{
		mHeadRootView.setPadding(0, -1 * mHeadViewHeight, 0, 0);
		cartoon=true;
		arrow.clearAnimation();
		arrow.setAnimation(operatingAnim);
	}
	
	// message 1 stops the refresh animation
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message 1 also stores the string false under key cartoon in shared preferences.
			switch (msg.what)
			{
				case 1:
					cartoon=false;
					arrow.clearAnimation();
					SharedPreferencesUtils.setParam(mContext, "cartoon", "false");
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Measures a view that has no parent yet. Width comes from its layout params against a size of
	 * 0; height is EXACTLY for a positive fixed height, otherwise UNSPECIFIED so the view takes
	 * its natural height. Missing params count as MATCH_PARENT by WRAP_CONTENT.
	 */
	private void measureView(View child)
	{
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null)
		{
			params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0)
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		}else
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * dy is an offset from startY, not an end position, and the move lasts duration ms. invalidate
	 * leads to computeScroll on the next draw, which applies each step.
	 */
	public void startMoveAnim(int startY, int dy, int duration)
	{
		isMove = false;
		mScroller.startScroll(0, startY, 0, dy, duration);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Runs during drawing. While the Scroller is active it applies the current offset and asks for
	 * another frame; the first idle call sets isMove and lets touches through.
	 */
	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			isMove = false;
		}else
		{
			isMove = true;
		}
		super.computeScroll();
	}
	
	public interface OnRefreshListener
	{
		public void onRefresh();
	}

	public interface OnLoadMoreListener
	{
		public void onLoadMore();
	}

	/**
	 * Null is ignored.
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener)
	{
		if (refreshListener != null)
		{
			mRefreshListener = refreshListener;
			mCanRefresh = true;
		}
	}

	private void onRefresh()
	{
		if (null != mRefreshListener)
		{
			mRefreshListener.onRefresh();
		}
	}

	/**
	 * Call when refresh data has arrived. The header hides at once, and the spin and touch block
	 * end with message 1 after 3000 ms.
	 */
	public void onRefreshComplete()
	{
		mHeadState = DONE;
		changeHeadViewByState();
		
		if(mIsMoveToFirstItemAfterRefresh){
			mFirstItemIndex = 0;
			ViewList.setSelection(0);
		}
	}
	
	/**
	 * Spins the arrow for 3000 ms without entering REFRESHING, so touches stay enabled.
	 */
	public void setAnimation()
	{
		arrow.clearAnimation();
		arrow.setAnimation(operatingAnim);
		mHandler.sendEmptyMessageDelayed(1, 3000);
	}
	
	/**
	 * type and refresh must not be null. refresh "1" replaces the adapter with a new one over
	 * list; any other value appends to the current adapter. An empty replacement shows img, hides
	 * the header and footer widgets, and makes img broadcast action MainActivity when clicked.
	 * Every path reads the title from preferences keyed by type, and location also hands the data
	 * to ExitApplication.
	 */
	public void setAdapter(List<Map<String, Object>> list,String type,String refresh)
	{
	    if (refresh.equals("1")) {
		    if (list.size()==0) {
		    	ViewList.setVisibility(View.VISIBLE);
		    	mHeadRootView.setVisibility(View.GONE);
				mEndLoadProgressBar.setVisibility(View.GONE);
				mEndLoadTipsTextView.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tent = new Intent("MainActivity");
					tent.putExtra("data","data");
					mContext.sendBroadcast(tent);
				}
			    });
				adapter=new ViewAdapter(mContext, list, type);
			    ViewList.setAdapter(adapter);
			    adapter.notifyDataSetChanged();
			    if (type.equals("pulse"))
			    {
					title.setText(SharedPreferencesUtils.getParam(mContext, "pulsetitle", "\u4eca\u5929"));
				}else if (type.equals("sleep"))
				{
					title.setText(SharedPreferencesUtils.getParam(mContext, "sleeptitle", "\u672c\u5468"));
				}else if (type.equals("sports"))
				{
					title.setText(SharedPreferencesUtils.getParam(mContext, "sporttitle", "\u4eca\u5929"));
				}else if (type.equals("location"))
				{
					ExitApplication.getInstance().setDatas(list);
					title.setText(SharedPreferencesUtils.getParam(mContext, "locationtitle", "\u4eca\u5929"));
				}
			}else {
				img.setVisibility(View.GONE);
				ViewList.setVisibility(View.VISIBLE);
				mHeadRootView.setVisibility(View.VISIBLE);
				adapter=new ViewAdapter(mContext, list, type);
			    ViewList.setAdapter(adapter);
			    adapter.notifyDataSetChanged();
			    if (type.equals("pulse"))
			    {
					title.setText(SharedPreferencesUtils.getParam(mContext, "pulsetitle", "\u4eca\u5929"));
				}else if (type.equals("sleep"))
				{
					title.setText(SharedPreferencesUtils.getParam(mContext, "sleeptitle", "\u672c\u5468"));
				}else if (type.equals("sports"))
				{
					title.setText(SharedPreferencesUtils.getParam(mContext, "sporttitle", "\u4eca\u5929"));
				}else if (type.equals("location"))
				{
					ExitApplication.getInstance().setDatas(list);
					title.setText(SharedPreferencesUtils.getParam(mContext, "locationtitle", "\u4eca\u5929"));
				}
			}
		}else {
			img.setVisibility(View.GONE);
			ViewList.setVisibility(View.VISIBLE);
			if (adapter!=null)
			{
				if (list!=null) {
					// Appends to the adapter's own list and redraws, then hides the footer and
					// allows the next load-more.
					adapter.list.addAll(list);
					adapter.notifyDataSetChanged();
					onLoadMoreComplete();
				}else {
					// A null list keeps the footer visible with its end tip and no progress bar.
					mEndLoadProgressBar.setVisibility(View.GONE);
					mEndLoadTipsTextView.setVisibility(View.VISIBLE);
					mEndLoadTipsTextView.setText("\u6570\u636e\u5df2\u5168\u90e8\u52a0\u8f7d");
				}
			}
			if (type.equals("pulse"))
		    {
				title.setText(SharedPreferencesUtils.getParam(mContext, "pulsetitle", "\u4eca\u5929"));
			}else if (type.equals("sleep"))
			{
				title.setText(SharedPreferencesUtils.getParam(mContext, "sleeptitle", "\u672c\u5468"));
			}else if (type.equals("sports"))
			{
				title.setText(SharedPreferencesUtils.getParam(mContext, "sporttitle", "\u4eca\u5929"));
			}else if (type.equals("location"))
			{
				// When appending, the whole accumulated list is passed on rather than just the new
				// page.
				ExitApplication.getInstance().setDatas(adapter != null ? adapter.list : list);
				title.setText(SharedPreferencesUtils.getParam(mContext, "locationtitle", "\u4eca\u5929"));
			}
		}
	}
}
