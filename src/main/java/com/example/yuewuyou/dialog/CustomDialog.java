package com.example.yuewuyou.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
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
 * 提示对话框（单个确认按钮）
 */
public class CustomDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;

	public CustomDialog(Context context) {
		this.context = context;
	}

	public CustomDialog builder() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_alertdialog, null);
		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_title.setVisibility(View.GONE);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		txt_msg.setVisibility(View.GONE);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		// 对话框宽度为屏幕宽度的85%
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (width * 0.85), LayoutParams.WRAP_CONTENT));
		return this;
	}

	public CustomDialog setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			txt_title.setText(title);
			txt_title.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public CustomDialog setMsg(String msg) {
		// 服务器消息可能为空
		if (TextUtils.isEmpty(msg)) {
			txt_msg.setText("");
			txt_msg.setVisibility(View.GONE);
		} else {
			txt_msg.setText(msg);
			txt_msg.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public CustomDialog setPositiveButton(String text,
			final OnClickListener listener) {
		btn_pos.setText(TextUtils.isEmpty(text) ? "确定" : text);
		btn_pos.setVisibility(View.VISIBLE);
		btn_pos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		if (txt_title.getVisibility() != View.VISIBLE
				&& txt_msg.getVisibility() != View.VISIBLE) {
			txt_title.setText("提示");
			txt_title.setVisibility(View.VISIBLE);
		}
		if (btn_pos.getVisibility() != View.VISIBLE) {
			// 未设置按钮时给一个关闭按钮
			setPositiveButton("确定", null);
		}
		dialog.show();
	}
}
