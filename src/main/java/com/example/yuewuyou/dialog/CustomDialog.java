/*
 * Alert dialog builder. builder() inflates the layout, hides the negative button and its divider,
 * creates the Dialog and sets the content width to 85% of the screen; the setters then fill in the
 * title, message and positive button before show(). DeleteDialog subclasses it and uses the
 * protected btn_neg, img_line and setButton to add a second button.
 */
package com.example.yuewuyou.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.yuewuyou.R;

/**
 * 提示对话框（确认按钮；DeleteDialog 再加一个取消按钮）
 */
public class CustomDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_msg;
	/**
	 * Protected so a subclass can reveal it through setButton; builder() hides it.
	 */
	protected Button btn_neg;
	private Button btn_pos;
	protected ImageView img_line;

	public CustomDialog(Context context) {
		this.context = context;
	}

	/**
	 * Must be called before any setter or show(), since they all use the fields assigned here.
	 */
	public CustomDialog builder() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_alertdialog, null);
		LinearLayout lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		// 对话框宽度为屏幕宽度的85%
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Example: a 1080-pixel-wide screen gives a content width of (int)(1080 * 0.85) = 918
		// pixels.
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (width * 0.85), LayoutParams.WRAP_CONTENT));
		return this;
	}

	public CustomDialog setTitle(String title) {
		txt_title.setText(title);
		return this;
	}

	public CustomDialog setMsg(String msg) {
		txt_msg.setText(msg);
		return this;
	}

	public CustomDialog setPositiveButton(String text, OnClickListener listener) {
		setButton(btn_pos, text, listener);
		return this;
	}

	/** 点击先执行监听，再关闭对话框 */
	protected void setButton(Button button, String text, final OnClickListener listener) {
		button.setText(text);
		// Making the button visible matters for btn_neg, which builder() hides.
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener the button still works and only dismisses the dialog.
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
