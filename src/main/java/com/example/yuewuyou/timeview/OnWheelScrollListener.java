/*
 * Callback told when a wheel's scrolling starts and when it finishes.
 */
package com.example.yuewuyou.timeview;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
