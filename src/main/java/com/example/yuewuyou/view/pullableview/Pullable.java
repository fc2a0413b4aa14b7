package com.example.yuewuyou.view.pullableview;

/**
 * PullToRefreshLayout 中可拉动的内容控件
 */
public interface Pullable {
	/** 已到顶部，可以下拉 */
	boolean canPullDown();

	/** 已到底部，可以上拉 */
	boolean canPullUp();
}
