/*
 * Two-button variant of CustomDialog. Its overrides call the parent and return DeleteDialog so
 * chains keep the subclass type, and setNegativeButton shows the cancel button through the shared
 * setButton.
 */
package com.example.yuewuyou.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * 确认对话框（确认、取消两个按钮）
 */
public class DeleteDialog extends CustomDialog {

	public DeleteDialog(Context context) {
		super(context);
	}

	/**
	 * Returning DeleteDialog lets setNegativeButton be chained straight after builder().
	 */
	public DeleteDialog builder() {
		super.builder();
		return this;
	}

	public DeleteDialog setTitle(String title) {
		super.setTitle(title);
		return this;
	}

	public DeleteDialog setMsg(String msg) {
		super.setMsg(msg);
		return this;
	}

	public DeleteDialog setPositiveButton(String text, OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}

	public DeleteDialog setNegativeButton(String text, OnClickListener listener) {
		setButton(btn_neg, text, listener);
		// 两个按钮之间的分隔线
		img_line.setVisibility(View.VISIBLE);
		return this;
	}
}
