/*
 * Adapter for event rows that can be swiped left to reveal a delete button. Each row's
 * HorizontalScrollView holds content as wide as the screen plus the button. A touch listener tells
 * a swipe from a tap: a swipe pages the row open and records it in mScrollView, and a tap opens
 * the event details. Only one row stays open, because the next touch-down on any row closes it and
 * is consumed. Pressing delete starts a background request to the server, and when the fade-out
 * animation ends the row is removed locally without waiting for the reply.
 */
package com.example.yuewuyou.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.yuewuyou.EventDetialsActivity;
import com.example.yuewuyou.R;
import com.example.yuewuyou.dialog.CustomDialog;
import com.example.yuewuyou.net.NetUtils;
import com.example.yuewuyou.net.UrlPost;
import com.example.yuewuyou.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 所有数据适配器
 */
public class MyListAdapter extends BaseAdapter {
  private Context mContext;
  private LinearLayout item;
  /**
   * Backing data shared with the caller; deleted rows are removed from it in place.
   */
  public List<Map<String, Object>> List;
  private int mScreenWidth;//屏幕宽度
  /**
   * Makes the content TextView as wide as the screen, so the delete button starts off-screen and
   * appears only after scrolling.
   */
  private LinearLayout.LayoutParams mParams;//宽度为屏幕宽度的布局参数
  /**
   * The row that is currently swiped open, or null; one value is shared by all rows.
   */
  public HorizontalScrollView mScrollView = null;//当前展开的条目
  private DeleteButtonOnclickImpl mDelOnclickImpl;//删除点击事件
  public boolean mLockOnTouch = false;//锁定触摸事件
  /**
   * Limits the offline dialog to one per outage. It is set when the dialog is shown and cleared
   * when getView next finds a network.
   */
  private boolean mNetTipShown = false;//断网提示已弹出，网络恢复前不再弹

  /**
   * context must be an Activity, since it is cast here for display metrics and later for
   * runOnUiThread.
   */
  public MyListAdapter(Context context, List<Map<String, Object>> list) {
    mContext = context;
    List = list;
    Display display = ((Activity) context).getWindowManager()
        .getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);//context为当前Activity
    mScreenWidth = outMetrics.widthPixels;
    mParams = new LinearLayout.LayoutParams(mScreenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
    mDelOnclickImpl = new DeleteButtonOnclickImpl();
  }

  @Override
  public int getCount() {
    return List.size();
  }

  @Override
  public Object getItem(int position) {
    return List.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = View.inflate(mContext, R.layout.list_item, null);
      holder.scrollView = (HorizontalScrollView) convertView
          .findViewById(R.id.scll);
      holder.infoTextView = (TextView) convertView
          .findViewById(R.id.tv_content);
      holder.title = (TextView) convertView.findViewById(R.id.tv_title);
      holder.icon = (ImageView) convertView.findViewById(R.id.left_imageview);
      holder.item = (LinearLayout) convertView.findViewById(R.id.item);
      holder.infoTextView.setLayoutParams(mParams);
      holder.deleteButton = (TextView) convertView
          .findViewById(R.id.item_delete);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // The item layout is visible only on the last row. For example, with 4 rows only position 3
    // shows it.
    if (position < List.size() - 1) {
      holder.item.setVisibility(View.GONE);
    } else {
      holder.item.setVisibility(View.VISIBLE);
    }
    // A new listener is set on every bind so that it captures the current position. startX and
    // startY carry over from its DOWN event to its UP event.
    holder.scrollView.setOnTouchListener(new View.OnTouchListener() {
      float startX = 0;
      float startY = 0;

      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // If a row is already open, this touch only closes it and is consumed, so it can't
            // also count as a swipe or a tap.
            if (mScrollView != null) {
              scrollView(mScrollView, View.FOCUS_LEFT);// 收起原先展开的左滑界面
              mScrollView = null;
              mLockOnTouch = true;// 其他touch事件防止，防止与点击事件冲突
              return true;
            }
            startX = event.getX();
            startY = event.getY();
            break;
          case MotionEvent.ACTION_UP:
            HorizontalScrollView scrollview = (HorizontalScrollView) v;
            // 判断滑动还是点击
            float subX = startX - event.getX();
            float subY = startY - event.getY();
            float value = (float) Math.sqrt(subX * subX + subY * subY);
            // 向左滑动超过50
            if (startX > event.getX() + 50) {
              startX = 0;
              scrollView(scrollview, View.FOCUS_RIGHT);// 向右展开
              mScrollView = scrollview;
            }
            // 滑动位移小于10视为点击
            else if (value < 10 && mScrollView == null) {
              Intent intent = new Intent(mContext, EventDetialsActivity.class);
              intent.putExtra("category", List.get(position).get("category")
                  .toString());
              intent.putExtra("title", List.get(position).get("title")
                  .toString());
              intent.putExtra("content", List.get(position).get("content")
                  .toString());
              intent.putExtra("start", List.get(position).get("start")
                  .toString());
              intent.putExtra("end", List.get(position).get("end").toString());
              intent.putExtra("id", List.get(position).get("id").toString());
              mContext.startActivity(intent);
            } else {
              scrollView(scrollview, View.FOCUS_LEFT);// 收起左滑界面
            }
            break;
          default:
            break;
        }
        // Returning false lets the HorizontalScrollView still handle the motion itself.
        return false;
      }
    });
    // One listener instance serves every row, so it reads the row index from this holder.
    holder.position = position;// 记录position，删除时使用
    holder.deleteButton.setTag(holder);//删除点击事件
    holder.title.setText(List.get(position).get("title").toString());
    holder.infoTextView.setText(List.get(position).get("content").toString());
    // A recycled view may have been left scrolled open, so it is reset to start closed.
    holder.scrollView.scrollTo(0, 0);
    // Only categories "3" and "4" set an icon.
    if (List.get(position).get("category").toString().equals("3")) {
      holder.icon.setBackgroundResource(R.drawable.icon_normal);
    } else if (List.get(position).get("category").toString()
        .equals("4")) {
      holder.icon.setBackgroundResource(R.drawable.icon_hurry);
    }
    // The delete listener is attached only while a network is available.
    if (NetUtils.checkNetWorkStatus(mContext)) {
      holder.deleteButton.setOnClickListener(mDelOnclickImpl);//滑出删除点击事件
      mNetTipShown = false;
    } else if (!mNetTipShown) {
      mNetTipShown = true;
      new CustomDialog(mContext)
          .builder()
          .setTitle("很抱歉，操作失败")
          .setMsg("由于网络异常，请您核对网络。")
          .setPositiveButton(
              "确   认",
              new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                }
              }).show();
    }
    return convertView;
  }

  static class ViewHolder {
    private HorizontalScrollView scrollView;
    private TextView infoTextView;
    private TextView title;
    private ImageView icon;
    private LinearLayout item;
    private TextView deleteButton;
    private int position;

  }

  /**
   * The scroll is posted to the view's message queue, so it runs after the current touch event is
   * handled. FOCUS_RIGHT reveals the delete button and FOCUS_LEFT hides it.
   */
  public void scrollView(final HorizontalScrollView view, final int direction) {
    view.post(new Runnable() {
      @Override
      public void run() {
        view.pageScroll(direction);
      }
    });
  }

  /**
   * 删除事件
   */
  class Delete implements Runnable {
    private String eventId;

    public Delete(String id) {
      eventId = id;
    }

    /**
     * Posts eventId and loginKey. Status "1", a null response or an exception shows a toast; any
     * other status passes silently.
     */
    @Override
    public void run() {
      String megurl = "http://www.server.example:81/PHMP/appDeleteCalendar.action";
      String msg;
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("eventId", eventId);
      System.out.println(eventId);
      params.put("loginKey",
          SharedPreferencesUtils.getParam(mContext, "loginKey", ""));
      try {
        msg = UrlPost.urlpost(megurl, params);
        System.out.println(msg);
        if (msg != null) {
          JSONObject data = new JSONObject(msg);
          if (data.getString("status").equals("1")) {
            toast("删除失败，请重试");
          }
        } else {
          toast("网络错误，请稍后重试");
        }
      } catch (Exception e) {
        e.printStackTrace();
        toast("网络错误，请稍后重试");
      }

    }

    /** Toast 只能在主线程弹出 */
    private void toast(final String text) {
      ((Activity) mContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  /**
   * One shared listener for all rows; the tapped button's tag is that row's ViewHolder.
   */
  private class DeleteButtonOnclickImpl implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      final ViewHolder holder = (ViewHolder) v.getTag();
      // The id is read now, while holder.position still refers to this row, and handed to the
      // worker thread.
      String id = List.get(holder.position).get("id").toString();
      Thread regThread = new Thread(new Delete(id));
      regThread.start();
      Animation anim = AnimationUtils.loadAnimation(mContext,
          R.anim.anim_item_delete);
      holder.scrollView.startAnimation(anim);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // List.remove(Object) removes the first map equal to the one returned by getItem, and
          // then the list view is refreshed.
          List.remove(getItem(holder.position));
          notifyDataSetChanged();
        }
      });
    }

  }
}
