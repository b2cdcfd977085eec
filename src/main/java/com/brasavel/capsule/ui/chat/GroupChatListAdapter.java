/*
 * Shows a chat history from a Cursor in a ListView, building a new row for every position from a
 * left or right layout picked by message direction, and styling it by message type and state.
 * getView reverses positions, so the last list entry is drawn at the top. Types 1 and 3 are played
 * through one shared MediaPlayer. The tapped row's ViewHolder becomes selectedViewHolder, and this
 * adapter, acting as a Runnable, animates that row's icon on a main-looper Handler until playback
 * ends. While a clip plays, proximity readings switch between speaker and earpiece routing and
 * control a screen-off wake lock. Row taps change message state through AmrManager, retry
 * transfers after a dialog, open a map screen, or delete on long press. Owners call release() to
 * free the player.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.util.LogUtils;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.imageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is its own completion, prepared, tick and sensor listener, so one instance handles all
 * of them. removeCallbacks(this) cancels only the animation ticks posted by run() and
 * onPrepared().
 */
public class GroupChatListAdapter extends BaseAdapter implements
        MediaPlayer.OnCompletionListener, Runnable, MediaPlayer.OnPreparedListener, SensorEventListener {

    private Context mContext;
    private String mUserId;
    private String mFriendId;
    private String mMobile;

    /**
     * Hawk key that caches the computed width factor between runs. A stored 0 counts as absent and
     * triggers a new calculation.
     */
    private static final String WIGHT_FACTOR = "wight_factor";

    /**
     * The constructor seeds both bounds from the width factor, but resetMsgLayoutByLength
     * overwrites them with 60 dp and 180 dp on every call.
     */
    private int mMinViewWight;
    private int mMaxViewWight;
    private int mWightFactor;
    private MediaPlayer mPlayer;
    /**
     * Set to PLAYING just before prepareAsync and back to IDLE on completion or stop.
     * stopPlayVoice and onSensorChanged act only while it is PLAYING.
     */
    private PlayerState mPlayState;
    private Handler mHandler;
    private List<ChatMsgBean> chatList;
    /**
     * Holder of the row whose clip is preparing or playing, or null when none is. getView moves it
     * to the freshly built holder of the same message, so the animation follows the new row view.
     */
    private ViewHolder selectedViewHolder;

    private HolderBean mHolderbean;

    PowerManager myPowerManager;
    SensorManager _sensorManager;
    AudioManager audioManager;

    Sensor mProximiny = null;
    float f_proximiny;
    /**
     * Proximity screen-off lock, acquired only when a near reading arrives during playback.
     */
    PowerManager.WakeLock wakeLock;

    public GroupChatListAdapter(Context context, String uId, String fId,
                           String mobile, Cursor cursor, HolderBean bean) {
        setChatList(cursor);
        mContext = context;
        mUserId = uId;
        mFriendId = fId;
        mMobile = mobile;

        mHolderbean = bean;

        mWightFactor = getWightFactor();
        mMinViewWight = 20 * mWightFactor;
        mMaxViewWight = 55 * mWightFactor;

        // Bound to the main looper so the run() ticks always touch views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mPlayState = PlayerState.IDLE;

        // Must come after mContext is assigned, because initPlayer asks the context for the audio,
        // sensor and power services.
        initPlayer();

        // Picks one of two AmrManager loaders by App.hasMsg on the device type. bean must be
        // non-null here, although later code checks mHolderbean for null.
        if (App.hasMsg(bean.getDevicetype())) {
            AmrManager.getManager(context).getChatMsgList(fId);
        } else {
            AmrManager.getManager(context).getChatMsgList2(fId);
        }
    }


    /**
     * Rebuilds chatList in place, one ChatMsgBean per cursor row in cursor order. The cursor is
     * read from its first row until it is after the last, and it is not closed here. Every bean
     * gets the current mUserId and mFriendId as its sender and receiver.
     */
    private void setChatList(Cursor cursor) {
        if (chatList == null) {
            chatList = new ArrayList<>();
        }
        chatList.clear();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            int length = cursor.getInt(cursor.getColumnIndex("length"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            String path = cursor.getString(cursor.getColumnIndex("path"));
            String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            String msg = cursor.getString(cursor.getColumnIndex("msg"));
            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            long reportTime = cursor.getLong(cursor.getColumnIndex("reportTime"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String content = cursor.getString(cursor.getColumnIndex("content"));
            int target = cursor.getInt(cursor.getColumnIndex("target"));
            String contentUrl = cursor.getString(cursor.getColumnIndex("contentUrl"));

            ChatMsgBean.MessageDetail messageDetail = new ChatMsgBean.MessageDetail();

            messageDetail.setLatitude(latitude);
            messageDetail.setLongitude(longitude);
            messageDetail.setAddress(address);
            messageDetail.setReportTime(reportTime);
            messageDetail.setTitle(title);
            messageDetail.setContent(content);
            // Only a stored 1 counts as true. Any other value, including 0, gives false.
            messageDetail.setTarget(target == 1 ? true : false);
            messageDetail.setUrl(contentUrl);

            ChatMsgBean msgBean = new ChatMsgBean();

            msgBean.setFrom(mUserId);
            msgBean.setTo(mFriendId);
            msgBean.setId(id);
            msgBean.setDirection(direction);
            msgBean.setState(state);
            msgBean.setLength(length);
            msgBean.setMsgType(type);
            msgBean.setMsgTime(time);
            msgBean.setPath(path);
            // An empty message id becomes 0. Otherwise Long.valueOf parses it, and non-numeric
            // text throws NumberFormatException.
            msgBean.setMessageId(StringUtil.isEmpty(messageId) ? 0 : Long.valueOf(messageId));
            msgBean.setUrl(url);
            msgBean.setMsg(msg);
            msgBean.setDetail(messageDetail);

            chatList.add(msgBean);
            cursor.moveToNext();
        }

    }

    /**
     * Swaps identity and holder data only. The list is neither rebuilt nor redrawn, so existing
     * beans keep their old sender and receiver until the next refreshList.
     */
    public void refreshUser(Context context, String uId, String fId, String mobile, HolderBean bean) {

        mContext = context;
        mUserId = uId;
        mFriendId = fId;
        mMobile = mobile;

        mHolderbean = bean;

    }

    /**
     * Reloads every message from the new cursor and redraws, because setChatList discards the
     * previous contents.
     */
    public void refreshList(Cursor cursor) {
        setChatList(cursor);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (chatList == null || chatList.isEmpty()) {
            return 0;
        } else {
            return chatList.size();
        }
    }

    /**
     * Rows get their message through their ViewHolder, so neither getItem nor getItemId identifies
     * a message.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Always inflates a new view, so no row view is ever recycled. A direction other than 0 or 1
     * leaves v null, and setTag then throws NullPointerException.
     */
    private View getItemView(ChatMsgBean data, int position) {
        View v = null;
        if (data.getDirection() == 0) {
            v = View.inflate(mContext, R.layout.listitem_chat_left, null);
        } else if (data.getDirection() == 1) {
            v = View.inflate(mContext, R.layout.listitem_chat_right, null);
        }

        v.setTag(new ViewHolder(v, data, position));
        return v;
    }

    /**
     * convertView is ignored and a new row is built each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // the list is shown in reverse order
        position = chatList.size() - position - 1;
        // With 5 messages, screen position 0 reads index 4 and position 4 reads index 0. The
        // holder keeps this reversed index, and onClick uses it with chatList.get.
        ChatMsgBean data = chatList.get(position);

        convertView = getItemView(data, position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // When this row shows the message already selected for playback, the old holder's icon is
        // reset to level 1 and the new holder takes its place.
        if (selectedViewHolder != null && selectedViewHolder.data != null
                && selectedViewHolder.data.getMessageId().equals(data.getMessageId())) {
            selectedViewHolder.ivVoice.setImageLevel(1);
            selectedViewHolder = viewHolder;
        }

        // True for direction 1, which picks the right-facing level drawable. Otherwise the left
        // one is used.
        boolean directionToImageLeft = true;
        switch (data.getMsgType()) {
            case 1:
            case 3:
                viewHolder.contentFrame.setBackgroundResource(data.getDirection() == 1 ? R.drawable.bg_item_chat_out : R.drawable.bg_item_chat_in);
                directionToImageLeft = data.getDirection() == 1;
                viewHolder.ivVoice.setImageResource(directionToImageLeft ? R.drawable.image_level_chat_right : R.drawable.image_level_chat_left);
                resetMsgLayoutByLength(viewHolder.contentFrame, data.getLength());

                viewHolder.tvAmrLength.setText(convertAmrLength(data.getLength()));
                // The duration label shows only for states 2, 3 and 5.
                viewHolder.tvAmrLength.setVisibility(data.getState() == 3 || data.getState() == 2 || data.getState() == 5
                        ? View.VISIBLE : View.GONE);

                if (data.getDirection() == 0) {
                    // The unread dot appears only on incoming rows in state 3. playVoice reads
                    // this visibility to decide whether to mark the message read.
                    viewHolder.ivUnreadFalg.setVisibility(data.getState() == 3 ? View.VISIBLE : View.GONE);
                }

                viewHolder.ivVoice.setVisibility(View.VISIBLE);
                viewHolder.tvText.setVisibility(View.GONE);
                viewHolder.ivExpre.setVisibility(View.GONE);
                viewHolder.ivPic.setVisibility(View.GONE);
                break;
            case 0:
            case 11:
            case 12:
            case 13:
                viewHolder.contentFrame.setBackgroundResource(data.getDirection() == 1 ? R.drawable.bg_item_chat_out : R.drawable.bg_item_chat_in);
                viewHolder.contentFrame.setPadding(0, 0, 0, 0);

                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.VISIBLE);
                viewHolder.ivExpre.setVisibility(View.GONE);
                viewHolder.ivPic.setVisibility(View.GONE);

                viewHolder.tvText.setText(data.getMsg());
                break;
            // Uses the title and content joined by a newline when both are present, otherwise
            // content alone, and falls back to the raw msg when content is empty.
            case 20:
                viewHolder.contentFrame.setBackgroundResource(R.drawable.bg_item_chat_in);
                viewHolder.contentFrame.setPadding(0, 0, 0, 0);

                String msg = data.getMsg();
                String title = data.getDetail().getTitle();
                String content = data.getDetail().getContent();

                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.VISIBLE);
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.ivExpre.setVisibility(View.GONE);

                if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(content)) {
                    viewHolder.tvText.setText(title + "\n" + content);
                } else if (!StringUtil.isEmpty(content)) {
                    viewHolder.tvText.setText(content);
                } else {
                    viewHolder.tvText.setText(msg);
                }
                break;
            case 7:
                viewHolder.contentFrame.setBackgroundResource(R.color.transparent);
                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.VISIBLE);
                viewHolder.ivExpre.setVisibility(View.GONE);
                viewHolder.ivPic.setVisibility(View.GONE);
                // msg may carry three-digit codes, each followed by a comma, which
                // spannableString(String) turns into emoji images.
                viewHolder.tvText.setText(spannableString(data.getMsg()), TextView.BufferType.SPANNABLE);
                break;
            case 2:
                viewHolder.contentFrame.setBackgroundResource(R.color.transparent);

                // Sticker numbers start at 1, so msg "1" selects index 0 of sticker_1_list.
                // Non-numeric text or an out-of-range number throws.
                int msg1 = Integer.parseInt(data.getMsg()) - 1;

                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.GONE);
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.ivExpre.setVisibility(View.VISIBLE);
                viewHolder.ivExpre.setImageResource(ChatDatabase.sticker_1_list[msg1]);
                break;
            case 5:
                viewHolder.contentFrame.setBackgroundResource(R.color.transparent);

                // Numbers in this set start at 201, so msg "201" selects index 0 of
                // sticker_2_list.
                int msg2 = Integer.parseInt(data.getMsg()) - 201;

                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.GONE);
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.ivExpre.setVisibility(View.VISIBLE);
                viewHolder.ivExpre.setImageResource(ChatDatabase.sticker_2_list[msg2]);
                break;
            case 6:
                viewHolder.contentFrame.setBackgroundResource(R.color.transparent);

                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.GONE);
                viewHolder.ivExpre.setVisibility(View.GONE);
                // Only visibility is set here. This method loads no picture into ivPic.
                viewHolder.ivPic.setVisibility(View.VISIBLE);
                break;
            case 10:
            case 4:
            case 8:
                viewHolder.contentFrame.setBackgroundResource(R.drawable.bg_item_chat_in_red);

                viewHolder.tvAmrLength.setVisibility(View.GONE);
                viewHolder.ivVoice.setVisibility(View.GONE);
                viewHolder.tvText.setVisibility(View.VISIBLE);
                // Every row is freshly inflated, so the white text colour cannot carry over to
                // rows of other types.
                viewHolder.tvText.setTextColor(mContext.getResources().getColor(R.color.white));
                viewHolder.ivPic.setVisibility(View.GONE);
                viewHolder.ivExpre.setVisibility(View.GONE);

                // The leading icon is chosen from the message type and placed before the detail
                // address.
                viewHolder.tvText.setText(spannableString(data.getMsgType(), data
                        .getDetail().getAddress()), TextView.BufferType.SPANNABLE);
                break;
            // Unknown types keep whatever the inflated layout shows by default.
            default:
                break;
        }

        if (data.getDirection() == 1) {
            if (mHolderbean != null) {
                App.isBabyK7(mHolderbean.getDevicetype());
            }

            // For outgoing rows, states other than 4, 5 and 6 keep the layout's default flag and
            // progress visibility.
            switch (data.getState()) {
                case 4:
                    viewHolder.ivFailedFlag.setVisibility(View.GONE);
                    viewHolder.mProgress.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    // display "send success"
                    viewHolder.ivFailedFlag.setVisibility(View.GONE);
                    viewHolder.mProgress.setVisibility(View.GONE);
                    break;
                case 6:
                    // display "send failed, resend?"
                    viewHolder.ivFailedFlag.setVisibility(View.VISIBLE);
                    viewHolder.mProgress.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        } else {

            if (mHolderbean != null) {
                if (!App.isBabyK7(mHolderbean.getDevicetype())) {
                    mHolderbean.isBoy();
                }
            }

            if (mHolderbean != null) {
                mHolderbean.getFullAvatar();
            }

            switch (data.getState()) {
                case 0:
                    // display "downloading..."
                    viewHolder.ivFailedFlag.setVisibility(View.GONE);
                    viewHolder.mProgress.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // display "downloading failed, download again"
                    viewHolder.ivFailedFlag.setVisibility(View.VISIBLE);
                    viewHolder.mProgress.setVisibility(View.GONE);
                    break;
                case 2:
                // Both are finished incoming states, so neither a spinner nor a failure flag is
                // shown.
                case 3:
                    viewHolder.ivFailedFlag.setVisibility(View.GONE);
                    viewHolder.mProgress.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

        }

        // Index position+1 is drawn one row above this one. The time header therefore appears when
        // this message is at least two minutes newer than the row above it. The last list entry,
        // drawn at the top, has no neighbour and shows a header only when its id is 1.
        boolean isShowTime = false;
        if(position + 1 < chatList.size()) {
            long nextTime = chatList.get(position + 1).getMsgTime();
            isShowTime = isShowTime(data.getMsgTime(), nextTime);
        }

        if (data.getId() == 1 || isShowTime) {
            viewHolder.tvMsgTime.setVisibility(View.VISIBLE);
            viewHolder.tvMsgTime.setText(CommonUtils.formatDate(mContext, data.getMsgTime()));
        } else {
            viewHolder.tvMsgTime.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // The two types match the two row layouts, chosen by direction 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (chatList == null || chatList.isEmpty()) {
            return 0;
        } else {
            return chatList.get(position).getDirection();
        }
    }


    /**
     * Stops playback first so the sensor listener and wake lock are released, then frees the
     * player. A later playVoice calls initPlayer, which creates a new one.
     */
    public void release() {
        stopPlayVoice();
        if (mPlayer != null) {
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * reset returns the player to its idle state so the next setDataSource is accepted. Removing
     * the pending ticks before resetting the icon keeps run() from advancing it again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mPlayState = PlayerState.IDLE;
        mp.reset();
        mHandler.removeCallbacks(this);
        if (selectedViewHolder != null) {
            selectedViewHolder.ivVoice.setImageLevel(1);
            selectedViewHolder = null;
        }
        unRegisterListener();
    }

    /**
     * Playback starts only after the asynchronous prepare completes. The first tick is posted at
     * once and then repeats every 300 ms.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        mHandler.post(this);
    }

    /**
     * Cycles the selected icon 1, 2, 1, 2, and a starting level of 0 moves to 1. It reschedules
     * itself only while the player reports isPlaying, so the loop ends with playback.
     */
    @Override
    public void run() {
        if (selectedViewHolder != null) {
            int level = selectedViewHolder.ivVoice.getDrawable().getLevel();
            level++;
            if (level > 2) {
                level = 1;
            }
            selectedViewHolder.ivVoice.setImageLevel(level);

        }

        if (mPlayer != null && mPlayer.isPlaying()) {
            mHandler.postDelayed(this, 300);
        }
    }

    /**
     * Whole minutes, truncated. A difference of 150000 ms gives 2, which is true. A difference of
     * 119999 ms gives 1, which is false, and any negative difference is false too.
     */
    private boolean isShowTime(long t1, long t2) {
        long time = (t1 - t2) / 1000 / 60;
        return time >= 2;
    }

    /**
     * Width grows 10 dp per unit of length above 3, clamped to 60–180 dp. Length 3 gives 60 dp,
     * length 9 gives 120 dp, length 20 gives 230 dp clamped to 180, and length 1 gives 40 dp
     * raised to 60. Height is always 50 dp.
     */
    private void resetMsgLayoutByLength(View v, int length) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

        int newViewWight = 60 + ((length - 3) * 10);
        newViewWight = CommonUtils.dip2px(mContext, newViewWight);

        mMinViewWight = CommonUtils.dip2px(mContext, 60);
        mMaxViewWight = CommonUtils.dip2px(mContext, 180);

        if (newViewWight < mMinViewWight) {
            layoutParams.width = mMinViewWight;
        } else if (newViewWight > mMaxViewWight) {
            layoutParams.width = mMaxViewWight;
        } else {
            layoutParams.width = newViewWight;
        }

        layoutParams.height = CommonUtils.dip2px(mContext, 50);
        v.setLayoutParams(layoutParams);
    }

    /**
     * Sets a fixed 100 by 100 dp box, whatever the content.
     */
    private void resetMsgLayoutByLength(View v) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

        layoutParams.width = CommonUtils.dip2px(mContext, 100);
        layoutParams.height = CommonUtils.dip2px(mContext, 100);
        v.setLayoutParams(layoutParams);
    }

    /**
     * Computes the factor once and stores it in Hawk, so later adapters reuse it without measuring
     * the screen again.
     */
    private int getWightFactor() {
        int wightFactor = Hawk.get(WIGHT_FACTOR, 0);
        if (wightFactor == 0) {
            wightFactor = calculateWightFactor();
            Hawk.put(WIGHT_FACTOR, wightFactor);
        }

        return wightFactor;
    }

    /**
     * Screen width minus 35 dp and 70 dp of margins, divided by 60 and truncated. On a 1080 px
     * screen at density 3 this is 1080 − 105 − 210 = 765, and 765 / 60 = 12.75, which truncates to
     * 12.
     */
    private int calculateWightFactor() {
        int screenWight = ScreenUtils.getScreenWidth(mContext);
        int leftWight = ScreenUtils.dpToPxInt(mContext, 35);
        int rightWight = ScreenUtils.dpToPxInt(mContext, 70);
        screenWight = screenWight - leftWight - rightWight;

        int mDp = 60;
        float mFactor = (float) screenWight / (float) mDp;

        return (int) mFactor;
    }

    /**
     * Binds one row view to the bean and reversed list index that were current when it was built.
     * Taps update both the database through AmrManager and the matching chatList entry, then
     * redraw.
     */
    class ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ChatMsgBean data;
        final int position;
        final RelativeLayout contentFrame;
        final ImageView ivUnreadFalg;
        final CircleImageView ivAvatar;
        final ImageView ivVoice;
        final ImageView ivExpre;
        final TextView tvText;
        final TextView tvAmrLength;
        final ImageView ivPic;
        final TextView tvMsgTime;
        final ProgressBar mProgress;
        final ImageView ivFailedFlag;

        public ViewHolder(View v, ChatMsgBean data, int position) {
            this.data = data;
            this.position = position;

            contentFrame = (RelativeLayout) v.findViewById(R.id.msgContent);
            tvMsgTime = (TextView) v.findViewById(R.id.item_chat_tv_time);
            ivAvatar = (CircleImageView) v.findViewById(R.id.item_chat_img_head);
            tvText = (TextView) v.findViewById(R.id.tv_chat_message_text);
            ivVoice = (ImageView) v.findViewById(R.id.item_chat_img_voice);
            ivExpre = (ImageView) v.findViewById(R.id.item_chat_img_expre);
            ivPic = (ImageView) v.findViewById(R.id.item_chat_pic);
            mProgress = (ProgressBar) v.findViewById(R.id.item_chat_progress);
            tvAmrLength = (TextView) v.findViewById(R.id.item_chat_tv_amr_length);
            ivFailedFlag = (ImageView) v.findViewById(R.id.item_chat_fail);
            ivUnreadFalg = (ImageView) v.findViewById(R.id.ivUnreadFlag);

            mProgress.setOnClickListener(this);
            ivFailedFlag.setOnClickListener(this);
            contentFrame.setOnClickListener(this);
            contentFrame.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_chat_progress:
                    // State 0 becomes 1 and state 4 becomes 6, both in storage and in memory. The
                    // redraw then shows the failure flag in place of the spinner. The two branches
                    // pass different identifiers to different AmrManager methods.
                    if (data.getState() == 0) {
                        AmrManager.getManager(mContext).updateGroupChatMessageStateById(mUserId,
                                mFriendId, data.getMessageId(), 1);
                        chatList.get(position).setState(1);
                        notifyDataSetChanged();
                    } else if (data.getState() == 4) {
                        AmrManager.getManager(mContext).updateMessageStateById(mUserId,
                                mFriendId, data.getId(), 6);
                        chatList.get(position).setState(6);
                        notifyDataSetChanged();
                    }
                    break;
                case R.id.item_chat_fail:
                    if (data.getDirection() == 0) {
                        redo(v, R.string.dialog_download_title,
                                R.string.dialog_download_message, data);
                    } else {
                        redo(v, R.string.dialog_send_title,
                                R.string.dialog_send_message, data);
                    }
                    break;
                case R.id.msgContent:
                    switchBlock:
                    switch (data.getMsgType()) {

                        // Opens the stored local path in a full-screen image dialog.
                        case 6:
                            new ViewLagerImage(mContext, R.style.Dialog_Fullscreen, this.data.getPath()).show();
                            break;
                        case 1:
                        case 3:
                            // A clip that is still pending or failing is handled like a tap on its
                            // spinner and is not played.
                            if (data.getState() == 0) {
                                AmrManager.getManager(mContext).updateGroupChatMessageStateById(mUserId, mFriendId,
                                        data.getMessageId(), 1);
                                chatList.get(position).setState(1);
                                notifyDataSetChanged();
                                return;
                            } else if (data.getState() == 4) {
                                AmrManager.getManager(mContext).updateGroupChatMessageStateById(mUserId, mFriendId,
                                        data.getId(), 6);
                                chatList.get(position).setState(6);
                                notifyDataSetChanged();
                                return;
                            }


                            // True when no row is selected or a different message is tapped.
                            // Tapping the clip that is already playing therefore stops it without
                            // restarting it.
                            boolean playsameVoice = true;
                            if (selectedViewHolder != null) {
                                playsameVoice = !selectedViewHolder.data.getMessageId().equals(data.getMessageId());
                            }

                            // stop play voice and stop old animation
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                stopPlayVoice();
                            }

                            // start animation of new voice list item
                            if (playsameVoice) {
                                selectedViewHolder = this;
                                playVoice();
                            }
                            break;


                        case 4:
                        case 10:
                        case 8:

                            // mFriendId must be numeric for Long.parseLong. Message types 4, 10
                            // and 8 map to push types 14, 26 and 12 for the map screen.
                            PushMessageData pushData = new PushMessageData();
                            pushData.setHolderId(Long.parseLong(mFriendId));
                            pushData.setLatitude(data.getDetail().getLatitude() + "");
                            pushData.setLongitude(data.getDetail().getLongitude() + "");
                            pushData.setAddress(data.getDetail().getAddress());
                            pushData.setDate(CommonUtils.formatDate(mContext, data.getDetail().getReportTime()));
                            if (data.getMsgType() == 4) {
                                pushData.setType(14);
                            } else if (data.getMsgType() == 10) {
                                pushData.setType(26);
                            } else {
                                pushData.setType(12);
                            }

                            Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
                            intent.putExtra("messagedata", pushData);
                            mContext.startActivity(intent);
                            break switchBlock;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showDeleteDialog();
            // Consumed, so the release doesn't also click (play, or open the picture over the dialog).
            return true;
        }

        private void showDeleteDialog(){
            CustomAlertDialog dialog = new CustomAlertDialog(mContext) {

                @Override
                public void onRightBtnClick() {
                    // Deletion is keyed by the message time, not by its id. The local file is
                    // removed only after the store reports success. updateListener must be set
                    // before a delete is confirmed, or the call throws NullPointerException.
                    boolean isDelete = AmrManager.getManager(mContext).deleteGroupChatMessage(mUserId, mFriendId, data.getMsgTime());
                    if (isDelete){
                        deleteFile(data.getPath());
                        updateListener.onUpdateList();
                        // chatList is not changed here, so the row stays until refreshList is
                        // given a new cursor.
                        notifyDataSetChanged();
                        Toast.makeText(mContext,R.string.sccg,Toast.LENGTH_SHORT).show();
                    }
                }
            };
            dialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel)
                    .setRightBtnText(R.string.sos_number_delete);
            dialog.show();
        }

        /**
         * Returns true only when a non-empty path names an existing file that was deleted.
         */
        private boolean deleteFile(String path) {
            if(!TextUtils.isEmpty(path)){
                File file = new File(path);
                if(file.exists()){
                    return file.delete();
                }
            }
            return false;
        }

        /**
         * The right button retries. Incoming messages drop any queued task for the URL and
         * download again. Outgoing messages re-upload through the sticker or text path, or through
         * the audio path for other types. mHolderbean must be non-null.
         */
        private void redo(View v, int dialogTitle, final int dialogMessage,
                          final ChatMsgBean msgBean) {

            CustomAlertDialog dialog = new CustomAlertDialog(mContext) {

                @Override
                public void onRightBtnClick() {
                    // True when the device type is one of a fixed set of codes. The result is
                    // passed to both upload calls.
                    boolean isK7 = "21".equals(mHolderbean.getDevicetype()) || "20".equals(mHolderbean.getDevicetype()) || "29".equals(mHolderbean.getDevicetype())
                            || "30".equals(mHolderbean.getDevicetype()) || "10".equals(mHolderbean.getDevicetype()) || "32".equals(mHolderbean.getDevicetype())
                            || "36".equals(mHolderbean.getDevicetype());
                    if (msgBean.getDirection() == 0) {
                        AmrManager.getManager(mContext).removeDownloadGroupChatTask(msgBean
                                .getUrl());
                        AmrManager.getManager(mContext).download(msgBean, 2);
                    } else {
                        if (msgBean.getMsgType() == 7
                                || msgBean.getMsgType() == 2
                                || msgBean.getMsgType() == 5
                                || msgBean.getMsgType() == 0) {
                            AmrManager.getManager(mContext).uploadGroupChatExpre(msgBean, isK7,true, mHolderbean.getFamilyGroupId());
                        }else {
                            // The upload name is the mobile number, an underscore, the message
                            // time as yyMMddHHmmss, then .amr. It replaces msgBean's msg before
                            // upload. data is the same bean as msgBean for both callers.
                            String fid = mMobile + "_";
                            String time = CommonUtils.time2Date(data.getMsgTime(), "yyMMddHHmmss");
                            String amr = ".amr";
                            String nameReg = fid + time + amr;
                            msgBean.setMsg(nameReg);

                            AmrManager.getManager(mContext).uploadGroupChatAmr(msgBean, isK7,true, mHolderbean.getFamilyGroupId());
                        }
                    }

                    // Shows the spinner and hides the tapped flag right away, before AmrManager
                    // reports any result.
                    mProgress.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                }
            };

            dialog.setCusTitle(dialogTitle).setLeftBtnText(R.string.cancel)
                    .setRightBtnText(dialogMessage);

            dialog.show();
        }
    }

    /**
     * Above 60, the value splits into units of 60 and a remainder. 75 gives "1′15″", while 60
     * gives "60″" and 45 gives "45″".
     */
    private String convertAmrLength(int length) {
        if (length > 60) {
            return String.format("%s′%s″", length / 60, (length % 60));

        } else {
            return String.format("%s″", length);
        }
    }

    enum PlayerState {
        IDLE, PLAYING, ERROR
    }

    /**
     * Creates only what is still null, so calls after release() rebuild the player and keep the
     * existing service handles.
     */
    private void initPlayer() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
        }

        if (audioManager == null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (_sensorManager == null) {
            _sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        }

        if (mProximiny == null) {
            mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        if (myPowerManager == null) {
            myPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        }

        if (wakeLock == null) {
            wakeLock = this.myPowerManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");
        }
    }

    /**
     * Marks an unread incoming clip as read before playback: state 2 in storage and memory, the
     * dot hidden, and an "action_tab_new" broadcast sent. The state becomes PLAYING before
     * prepareAsync, so a sensor reading during prepare is already handled. An IOException from
     * setDataSource stops everything.
     */
    private void playVoice() {
        if (selectedViewHolder == null || selectedViewHolder.data == null || "".equals(selectedViewHolder.data.getPath())) {
            return;
        }

        initPlayer();
        registerListener();

        mPlayer.reset();
        try {
            if (selectedViewHolder.data.getDirection() == 0
                    && selectedViewHolder.ivUnreadFalg.getVisibility() == View.VISIBLE) {
                AmrManager.getManager(mContext).updateGroupChatMessageStateById(mUserId, mFriendId,
                        selectedViewHolder.data.getMessageId(), 2);
                chatList.get(selectedViewHolder.position).setState(2);
                selectedViewHolder.ivUnreadFalg.setVisibility(View.GONE);

                mContext.sendBroadcast(new Intent("action_tab_new"));
            }

            mPlayState = PlayerState.PLAYING;
            mPlayer.setDataSource(selectedViewHolder.data.getPath());
            mPlayer.prepareAsync();
        } catch (IOException e) {
            LogUtils.e("play error:" + e.getMessage());
            stopPlayVoice();
        }
    }

    /**
     * Restarts the selected clip from the beginning after an audio-route change. Pending ticks are
     * removed here, and onPrepared posts them again.
     */
    private void rePlayVoice() {
        if (selectedViewHolder == null || "".equals(selectedViewHolder.data.getPath())) {
            return;
        }
        mHandler.removeCallbacks(this);
        mPlayer.stop();
        mPlayer.reset();
        try {
            mPlayer.setDataSource(selectedViewHolder.data.getPath());
            mPlayer.prepareAsync();
        } catch (IOException e) {
            LogUtils.e("play error:" + e.getMessage());
            stopPlayVoice();
        }
    }

    /**
     * The sensor listener and wake lock are always dropped. The player is stopped and the row icon
     * reset only while the state is PLAYING.
     */
    public void stopPlayVoice() {
        unRegisterListener();
        mHandler.removeCallbacks(this);
        if (mPlayer != null && mPlayState == PlayerState.PLAYING) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayState = PlayerState.IDLE;

            if (selectedViewHolder != null) {
                selectedViewHolder.ivVoice.setImageLevel(1);
                selectedViewHolder = null;
            }
        }
    }


    /**
     * @说明：注销所有监听
     */
    public void unRegisterListener() {
        if (audioManager != null) {
            // Restores normal speaker output so the earpiece routing set by onSensorChanged does
            // not outlast playback.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);

        }

        if (_sensorManager != null) {
            _sensorManager.unregisterListener(this);
        }

        if (wakeLock != null) {
            // With reference counting off, one release drops the lock however often it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * @说明：注册监听
     */
    public void registerListener() {
        if (_sensorManager != null) {
            _sensorManager.registerListener(this, mProximiny,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Acts only while PLAYING. A reading at or above the sensor's maximum range counts as far:
     * speaker output, normal mode, and the lock released. Any lower reading counts as near:
     * communication mode, earpiece, the clip restarted from the beginning, and the screen-off lock
     * acquired. Each near reading restarts the clip again.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        f_proximiny = event.values[0];

        if (mPlayer != null && mPlayState == PlayerState.PLAYING) {
            if (f_proximiny >= mProximiny.getMaximumRange()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                LogUtils.e("扬声器播放");
                if (wakeLock.isHeld()) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.release();
                }
            } else {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(false);
                LogUtils.e("听筒播放");
                rePlayVoice();
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Appends a comma so a code at the very end still matches. Each match of three digits plus a
     * comma, such as "105,", maps to index 4 of emoji_list and is covered by an image span.
     * Out-of-range codes and negative resource ids stay as plain text. A null str throws.
     */
    private CharSequence spannableString(String str) {

        if (!str.endsWith(",")) {
            str += ",";
        }

        SpannableString spannableString = new SpannableString(str);
        String regex = "[0-9]{3},";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {

            // Exactly three digits always parse without overflow, giving indexes from −101 to 898
            // before the range check.
            int index = Integer.valueOf(matcher.group().replace(",", "")) - 101;

            if (index > -1 && index < ChatDatabase.emoji_list.length) {
                int resId = ChatDatabase.emoji_list[index];
                if(resId < 0) continue;
                Drawable dw = mContext.getResources().getDrawable(resId);
                int width = dw.getIntrinsicWidth();
                int height = dw.getIntrinsicHeight();
                dw.setBounds(0, 0, width, height);
                VerticalImageSpan span = new VerticalImageSpan(dw);
                spannableString.setSpan(span, matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Types 10, 4 and 8 get an icon. Any other type returns str unchanged.
     */
    private CharSequence spannableString(int type, String str) {
        int resId = 0;
        switch (type) {
            case 10:
                resId = R.drawable.chat_power_off;
                break;
            case 4:
                resId = R.drawable.chat_sos;
                break;
            case 8:
                resId = R.drawable.chat_out_safe_zone;
            default:
                break;
        }

        if (resId == 0) {
            return str;
        }

        // The added leading space is the character that the 30 dp icon span at range 0–1 covers,
        // so no address text is hidden.
        str = " " + str;

        SpannableString spannableString = new SpannableString(str);
        int size = CommonUtils.dip2px(mContext, 30);
        Drawable dw = mContext.getResources().getDrawable(resId);
        dw.setBounds(0, 0, size, size);
        VerticalImageSpan span = new VerticalImageSpan(dw);
        spannableString.setSpan(span, 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Null until setUpdateListListener is called. It is used only after a confirmed delete.
     */
    private UpdateListListener updateListener;

    public void setUpdateListListener(UpdateListListener listener) {
        this.updateListener = listener;
    }

    public interface UpdateListListener {
        void onUpdateList();
    }
}
