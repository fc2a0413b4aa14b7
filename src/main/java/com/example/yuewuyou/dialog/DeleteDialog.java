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
 * 确认对话框（确认、取消两个按钮）
 */
public class DeleteDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_bg;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;
	private boolean showPos = false;
	private boolean showNeg = false;

	public DeleteDialog(Context context) {
		this.context = context;
	}

	public DeleteDialog builder() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.delete_dialog, null);
		lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_title.setVisibility(View.GONE);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		txt_msg.setVisibility(View.GONE);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_neg.setVisibility(View.GONE);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		btn_pos.setVisibility(View.GONE);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		img_line.setVisibility(View.GONE);

		dialog = new Dialog(context, R.style.AlertDialogStyle);
		dialog.setContentView(view);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
				(int) (width * 0.85), LayoutParams.WRAP_CONTENT));
		return this;
	}

	public DeleteDialog setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			txt_title.setText(title);
			txt_title.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public DeleteDialog setMsg(String msg) {
		// 空消息时不显示
		if (TextUtils.isEmpty(msg)) {
			txt_msg.setText("");
			txt_msg.setVisibility(View.GONE);
		} else {
			txt_msg.setText(msg);
			txt_msg.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public DeleteDialog setPositiveButton(String text,
			final OnClickListener listener) {
		showPos = true;
		btn_pos.setText(TextUtils.isEmpty(text) ? "确定" : text);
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

	public DeleteDialog setNegativeButton(String text,
			final OnClickListener listener) {
		showNeg = true;
		btn_neg.setText(TextUtils.isEmpty(text) ? "取消" : text);
		btn_neg.setOnClickListener(new OnClickListener() {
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
		if (!showPos && !showNeg) {
			setPositiveButton("确定", null);
		}
		btn_pos.setVisibility(showPos ? View.VISIBLE : View.GONE);
		btn_neg.setVisibility(showNeg ? View.VISIBLE : View.GONE);
		// 两个按钮之间的分隔线
		img_line.setVisibility(showPos && showNeg ? View.VISIBLE : View.GONE);
		dialog.show();
	}
}
