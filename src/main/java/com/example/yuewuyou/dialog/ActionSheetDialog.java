/*
 * Bottom action sheet built in steps. Construct it with a context, call builder() to inflate the
 * layout and create the Dialog, chain setTitle, setCancelable, setCanceledOnTouchOutside and
 * addSheetItem, then call show(). addSheetItem only collects items; show() turns them into text
 * rows with dividers inside lLayout_content before showing the dialog. Each row and the cancel
 * button dismiss the dialog, and a row runs its callback first.
 */
package com.example.yuewuyou.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.yuewuyou.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选择菜单
 */
public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_cancel;
	private LinearLayout lLayout_content;
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();
	/**
	 * Taken from the window manager in the constructor; builder() uses its width as the sheet's
	 * minimum width.
	 */
	private Display display;

	public ActionSheetDialog(Context context) {
		this.context = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
	}

	/**
	 * Must run before setTitle, the cancel setters and show(), because those use the views and the
	 * dialog created here.
	 */
	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_actionsheet, null);
		// 宽度占满屏幕
		view.setMinimumWidth(display.getWidth());
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		// The title is hidden by default; setTitle shows it only for non-empty text.
		txt_title.setVisibility(View.GONE);
		txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		// Bottom-left gravity, zero offsets and MATCH_PARENT width place the sheet along the
		// bottom edge at full screen width.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			txt_title.setText(title);
			txt_title.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * @param strItem 条目文字
	 * @param color 文字颜色
	 * @param listener 点击回调，参数为条目序号（从1开始）
	 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color,
			OnSheetItemClickListener listener) {
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	/** 生成条目 */
	private void setSheetItems() {
		float density = context.getResources().getDisplayMetrics().density;
		int size = sheetItemList.size();
		// The loop starts at 1, so callbacks receive 1-based positions: the first item added
		// reports 1.
		for (int i = 1; i <= size; i++) {
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i - 1);
			// A divider goes above every row except the first, and also above the first row when a
			// visible title needs separating from it.
			if (i > 1 || txt_title.getVisibility() == View.VISIBLE) {
				// 分隔线
				View line = new View(context);
				line.setBackgroundColor(0xFFDDDDDD);
				lLayout_content.addView(line, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 1));
			}
			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);
			// The text color comes from parsing the enum's hex string.
			textView.setTextColor(Color.parseColor(sheetItem.color.getName()));
			textView.setBackgroundDrawable(itemBackground());
			textView.setClickable(true);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sheetItem.itemClickListener != null) {
						// The callback runs before dismiss, so it still sees the dialog open.
						sheetItem.itemClickListener.onClick(index);
					}
					dialog.dismiss();
				}
			});
			lLayout_content.addView(textView, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, (int) (45 * density + 0.5f)));
		}
	}

	/** 条目背景：按下时变灰 */
	private StateListDrawable itemBackground() {
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(0xFFDADADA));
		// The empty state set matches every state, so it is added after the pressed entry, because
		// the first matching entry wins.
		sld.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return sld;
	}

	public void show() {
		// Rows are generated here, so every addSheetItem call has to come before show().
		setSheetItems();
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color,
				OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	/**
	 * Each constant carries the color string used for its rows' text.
	 */
	public enum SheetItemColor {
		Blue("#037BFF");

		private String name;

		private SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
