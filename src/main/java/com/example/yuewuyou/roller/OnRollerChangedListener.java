/*
 * Callback that receives the roller and its old and new values when its value changes.
 */
package com.example.yuewuyou.roller;

public interface OnRollerChangedListener {
    void onChanged(RollerView wheel, int oldValue, int newValue);
}
