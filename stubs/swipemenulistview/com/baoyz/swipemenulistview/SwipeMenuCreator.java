// Stand-in for the unserved library com.baoyz.swipemenulistview, written from GuardianActivity's calls.
package com.baoyz.swipemenulistview;

/**
 * 为每一行填充侧滑菜单
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
