/*
 * Supplies a roller's item count, each item's text by index, and a maximum length.
 */
package com.example.yuewuyou.roller;

public interface RollerAdapter {

    int getItemsCount();


    String getItem(int index);


    int getMaximumLength();
}
