/*
 * Builds a horizontal row of equally wide Buttons from a comma-separated attribute and keeps one
 * of them checked. A click on a segment goes through check, which records the new position,
 * repaints every segment through updateButtons and then tells the listener. The constructor paints
 * once with position 0 checked and sends no callback. Each segment's background depends on where
 * it sits, so the first and last segments get their own end drawables.
 */
package com.example.yuewuyou.view;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.yuewuyou.R;

/**
 * 分段按钮：每段一个Button，点中的一段用normal背景和textNormalColor，其他段用press背景和textPressColor
 */
public class SegmentButton extends LinearLayout {
	/**
	 * Holds the segments in row order, so an index here is the same position that check and the
	 * listener use.
	 */
	private List<Button> buttons = new ArrayList<Button>();
	private int textPressColor, textNormalColor;
	/**
	 * Starts at 0, so the first segment counts as checked until another one is clicked.
	 */
	private int checkedPosition;
	private OnCheckedChangeListener listener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(int position, Button button);
	}

	public SegmentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentButton);
		textPressColor = a.getColor(R.styleable.SegmentButton_textPressColor, Color.WHITE);
		textNormalColor = a.getColor(R.styleable.SegmentButton_textNormalColor, Color.rgb(8, 177, 176));
		// The value is read in pixels, which is why it is applied with COMPLEX_UNIT_PX below. The
		// default 0 leaves each Button's own text size.
		float textSize = a.getDimension(R.styleable.SegmentButton_textSizes, 0);
		String content = a.getString(R.styleable.SegmentButton_buttonContent);
		a.recycle();
		if (content != null) {
			// buttonContent是各段的文字，用英文逗号隔开，如"心率,温度"
			String[] labels = content.split(",");
			for (int i = 0; i < labels.length; i++) {
				final int position = i;
				Button button = new Button(context);
				button.setText(labels[i].trim());
				if (textSize > 0) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				}
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						check(position);
					}
				});
				// Width 0 with weight 1 gives every segment the same share, so two labels take
				// half the width each.
				addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				buttons.add(button);
			}
		}
		updateButtons();
	}

	public Button getSegmentButton(int index) {
		return buttons.get(index);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	// 换到另一段时换背景并回调(回调里再给选中段上色)
	private void check(int position) {
		// Clicking the segment that is already checked changes nothing and sends no callback.
		if (position == checkedPosition) {
			return;
		}
		checkedPosition = position;
		updateButtons();
		if (listener != null) {
			listener.onCheckedChanged(position, buttons.get(position));
		}
	}

	private void updateButtons() {
		int last = buttons.size() - 1;
		for (int i = 0; i <= last; i++) {
			boolean on = i == checkedPosition;
			int bg;
			// With a single segment, index 0 is also the last, and this branch wins, so that
			// segment gets the left-end background.
			if (i == 0) {
				bg = on ? R.drawable.segment_left_nomral : R.drawable.segment_left_press;
			} else if (i == last) {
				bg = on ? R.drawable.segment_right_normal : R.drawable.segment_right_press;
			} else {
				bg = on ? R.drawable.segment_middle_normal : R.drawable.segment_middle_press;
			}
			buttons.get(i).setBackgroundResource(bg);
			buttons.get(i).setTextColor(on ? textNormalColor : textPressColor);
		}
	}
}
