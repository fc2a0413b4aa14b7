/*
 * Wheel data for the consecutive integers from minValue to maxValue inclusive, optionally
 * zero-padded to two digits.
 */
package com.example.yuewuyou.timeview;

/**
 * 数字滚轮的数据：从min到max的整数，可补零成两位
 */
class NumericWheelAdapter implements WheelAdapter {
	private int minValue;
	private int maxValue;
	private boolean twoDigits;

	NumericWheelAdapter(int minValue, int maxValue, boolean twoDigits) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.twoDigits = twoDigits;
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive: 0 to 23 gives 24 items.
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			// An index outside the range returns null.
			return null;
		}
		int value = minValue + index;
		return twoDigits ? two(value) : String.valueOf(value);
	}

	@Override
	public int getMaximumLength() {
		// Compares only the first and last items; with padding, 0 to 59 gives 2 for both.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}

	// 补零到两位
	static String two(int value) {
		// Pads values below 10: 7 becomes "07", while 12 stays "12".
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
