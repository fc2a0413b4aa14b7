/*
 * Callback that receives the wheel and its old and new values when its value changes.
 */
package com.example.yuewuyou.timeview;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
