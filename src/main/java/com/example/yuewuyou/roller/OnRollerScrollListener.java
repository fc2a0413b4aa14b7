/*
 * Callback told when a roller's scrolling starts and when it finishes.
 */
package com.example.yuewuyou.roller;

public interface OnRollerScrollListener {
    void onScrollingStarted(RollerView wheel);

    void onScrollingFinished(RollerView wheel);
}
