/*
 * A two-state switch built from an inflated layout. A tap on the container flips the state through
 * setChecked, which repaints through updateView and then calls the listener. updateView shows the
 * text for the current state, marks the container selected when the switch is on, and moves the
 * cursor by changing its gravity inside its parent.
 */
package com.example.yuewuyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.example.yuewuyou.R;

/**
 * 开关滑块：点一下切换开/关，滑块移到右边为开
 */
public class SwitchView extends FrameLayout {
	private View container, cursor, textTrue, textFalse;
	private boolean checked;
	private OnCheckedChangeListener listener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(boolean isChecked);
	}

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.switch_view, this);
		container = findViewById(R.id.sv_container);
		cursor = findViewById(R.id.iv_switch_cursor);
		textTrue = findViewById(R.id.switch_text_true);
		textFalse = findViewById(R.id.switch_text_false);
		container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setChecked(!checked);
			}
		});
		// Paints the starting off state: the cursor sits at the left and only textFalse shows. No
		// callback is sent.
		updateView();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	// 状态变了才回调，WatchActivity靠它让sleepStatus跟着服务器读回的状态走
	public void setChecked(boolean isChecked) {
		if (checked == isChecked) {
			return;
		}
		checked = isChecked;
		updateView();
		if (listener != null) {
			listener.onCheckedChanged(isChecked);
		}
	}

	private void updateView() {
		container.setSelected(checked);
		textTrue.setVisibility(checked ? VISIBLE : INVISIBLE);
		textFalse.setVisibility(checked ? INVISIBLE : VISIBLE);
		// The cast needs the cursor's parent to be a FrameLayout; any other parent would throw
		// ClassCastException here.
		LayoutParams lp = (LayoutParams) cursor.getLayoutParams();
		lp.gravity = (checked ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
		cursor.setLayoutParams(lp);
	}
}
