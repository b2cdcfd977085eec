/*
 * Turns a cursor of stored chat messages into list rows and plays voice messages when they are
 * tapped. refreshList copies each cursor row into a ChatMsgBean, and getView draws those beans in
 * reverse order, choosing each row's layout from the message direction and type. Each ViewHolder
 * keeps its row's bean and list index, and its click handlers change message state through
 * AmrManager, open dialogs or start playback. Playback runs through a single shared MediaPlayer:
 * playVoice prepares it, onPrepared starts it and begins the icon animation, and onCompletion or
 * stopPlayVoice resets it. While audio plays, the proximity sensor switches output between the
 * speaker and the earpiece.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.PicassoUtils;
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
 * The adapter is its own MediaPlayer completion and prepared listener and its own sensor listener.
 * It is also the Runnable that the main-thread handler reposts to animate the voice icon of the
 * row that is playing.
 */
public class ChatListAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener, Runnable,
        MediaPlayer.OnPreparedListener, SensorEventListener {

    // proximity sensor, used to switch playback between the speaker and the earpiece
    SensorManager _sensorManager;
    /**
     * Last distance reading from the proximity sensor, stored by onSensorChanged and compared
     * against the sensor's maximum range.
     */
    float f_proximiny;
    // used to get a wake lock of the device
    PowerManager myPowerManager;
    /**
     * Proximity screen-off lock. It is acquired when the sensor reads near during playback and
     * released on a far reading or in unRegisterListener.
     */
    PowerManager.WakeLock wakeLock;

    // the audio manager is used to switch the audio mode and the speakerphone
    AudioManager audioManager;
    /**
     * Looked up once in initPlayer from the system's default proximity sensor.
     */
    Sensor mProximiny = null;

    /**
     * Key under which the computed width factor is persisted in Hawk, so later adapters read it
     * back instead of measuring the screen again.
     */
    private static final String WIGHT_FACTOR = "wight_factor";

    /**
     * Set from the width factor in the constructor, but resetMsgLayoutByLength overwrites it with
     * 60 dp in pixels before any comparison.
     */
    private int mMinViewWight;

    /**
     * Like the minimum, this is replaced by 180 dp in pixels inside resetMsgLayoutByLength.
     */
    private int mMaxViewWight;

    /**
     * Usable screen width divided by 60, from calculateWightFactor, or the value cached under
     * WIGHT_FACTOR.
     */
    private int mWightFactor;

    /**
     * Holder of the voice row that is playing. run() animates its icon, getView hands the role to
     * the newest holder for the same message, and completion or stop clears it.
     */
    private ViewHolder selectedViewHolder;

    /**
     * Becomes PLAYING in playVoice before preparation finishes and returns to IDLE on completion
     * or stop. The sensor handler and stopPlayVoice act only while it is PLAYING.
     */
    private PlayerState mPlayState;

    /**
     * Filled in cursor order by setChatList. The same list instance is cleared and refilled on
     * every refresh.
     */
    private List<ChatMsgBean> chatList;

    private Context mContext;

    /**
     * Bound to the main looper, so the animation Runnable always runs on the UI thread.
     */
    private Handler mHandler;

    private HolderBean mHolderbean;

    private String mUserId;

    private String mFriendId;

    private String mMobile;

    /**
     * Called after a confirmed delete so the owner can supply a fresh cursor. It is called without
     * a null check, so setUpdateListListener must run before any delete is confirmed.
     */
    private UpdateListListener updateListener;

    /**
     * Created lazily by initPlayer and set to null by release(). playVoice calls initPlayer again,
     * so playback works after a release.
     */
    private MediaPlayer mPlayer;

    public ChatListAdapter(Context context, String userId, String friendId, String mobile, Cursor cursor,
                           HolderBean holderBean) {
        setChatList(cursor);
        mContext = context;
        mUserId = userId;
        mFriendId = friendId;
        mMobile = mobile;
        mHolderbean = holderBean;
        // Example: a factor of 12 gives 240 and 660 here.
        mWightFactor = getWightFactor();
        mMinViewWight = 20 * mWightFactor;
        mMaxViewWight = 55 * mWightFactor;
        // The handler is tied to the main looper rather than the current thread, so UI updates in
        // run() are on the UI thread wherever the adapter was built.
        mHandler = new Handler(Looper.getMainLooper());
        mPlayState = PlayerState.IDLE;
        // initPlayer reads mContext for system services, so it has to follow the assignment of
        // mContext above.
        initPlayer();
        // The device type of the holder decides which of the two AmrManager loaders is asked for
        // this friend's messages.
        if (App.hasMsg(holderBean.getDevicetype())) {
            AmrManager.getManager(context).getChatMsgList(friendId);
        } else {
            AmrManager.getManager(context).getChatMsgList2(friendId);
        }
    }

    /**
     * Walks the cursor from its first row to past its last, building one bean per row. An empty
     * cursor leaves an empty list, and earlier entries are always cleared first.
     */
    private void setChatList(Cursor cursor) {

        if (chatList == null) {
            chatList = new ArrayList<>();
        }
        chatList.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            final int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            final int state = cursor.getInt(cursor.getColumnIndex("state"));
            final int length = cursor.getInt(cursor.getColumnIndex("length"));
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            final long time = cursor.getLong(cursor.getColumnIndex("time"));
            final String path = cursor.getString(cursor.getColumnIndex("path"));
            final String messageId = cursor.getString(cursor.getColumnIndex("msg_id"));
            final String url = cursor.getString(cursor.getColumnIndex("url"));
            final String msg = cursor.getString(cursor.getColumnIndex("msg"));
            final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            final long reportTime = cursor.getLong(cursor.getColumnIndex("reportTime"));
            final String address = cursor.getString(cursor.getColumnIndex("address"));
            final String title = cursor.getString(cursor.getColumnIndex("title"));

            final String content = cursor.getString(cursor.getColumnIndex("content"));
            final int target = cursor.getInt(cursor.getColumnIndex("target"));
            final String contentUrl = cursor.getString(cursor.getColumnIndex("contentUrl"));

            final ChatMsgBean.MessageDetail md = new ChatMsgBean.MessageDetail();
            md.setLatitude(latitude);
            md.setLongitude(longitude);
            md.setAddress(address);
            md.setReportTime(reportTime);
            md.setTitle(title);
            md.setContent(content);
            // Only a stored value of exactly 1 counts as true. Any other integer is false.
            md.setTarget(target == 1);
            md.setUrl(contentUrl);

            ChatMsgBean bean = new ChatMsgBean();
            bean.setFrom(mUserId);
            bean.setTo(mFriendId);
            bean.setId(id);
            bean.setDirection(direction);
            bean.setState(state);
            bean.setLength(length);
            bean.setMsgType(type);
            bean.setMsgTime(time);
            bean.setPath(path);
            // The text column msg_id is parsed to a long. A null or empty value becomes 0, and
            // non-numeric text would throw NumberFormatException out of the loop.
            bean.setMessageId(StringUtil.isEmpty(messageId) ? 0L : Long.valueOf(messageId).longValue());
            bean.setUrl(url);
            bean.setMsg(msg);
            bean.setDetail(md);
            chatList.add(bean);
            cursor.moveToNext();
        }
    }

    /**
     * Swaps the identity fields without rebuilding the list or notifying the view. Rows pick up
     * the new values the next time getView runs.
     */
    public void refreshUser(Context context, String userId, String friendId, String mobile, HolderBean holderBean) {
        mContext = context;
        mUserId = userId;
        mFriendId = friendId;
        mMobile = mobile;
        mHolderbean = holderBean;

    }

    /**
     * Rebuild first so the notification makes the list read the new beans.
     */
    public void refreshList(Cursor cursor) {
        setChatList(cursor);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chatList == null ? 0 : chatList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Always inflates a new view: the left layout for direction 0 (incoming) and the right layout
     * for direction 1 (outgoing). The holder captures the bean and its list index for the click
     * handlers.
     */
    private View getItemView(ChatMsgBean chatMessage, int positon) {
        View view = null;
        if (chatMessage.getDirection() == 0) {
            view = View.inflate(mContext, R.layout.listitem_chat_left, null);
        } else if (chatMessage.getDirection() == 1) {
            view = View.inflate(mContext, R.layout.listitem_chat_right, null);
        }
        view.setTag(new ViewHolder(view, chatMessage, positon));
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reverses the index so the last bean appears at the top. With 5 beans, list position 0
        // reads index 4 and position 4 reads index 0.
        position = chatList.size() - position - 1;

        ChatMsgBean chatMessage = chatList.get(position);
        // convertView is replaced every time, so no state from a recycled row carries over. Every
        // branch below still sets the visibility of each view it uses.
        convertView = getItemView(chatMessage, position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // If the message now playing is drawn again, the old holder's icon is reset and the new
        // holder takes over. run() and stopPlayVoice then act on the view that is on screen.
        if (selectedViewHolder != null && selectedViewHolder.data != null
                && selectedViewHolder.data.getMessageId().equals(chatMessage.getMessageId())) {
            selectedViewHolder.ivVoice.setImageLevel(1);
            selectedViewHolder = holder;
        }

        switch (chatMessage.getMsgType()) {
            case 2: // sticker
                holder.contentFrame.setBackgroundResource(R.color.transparent);
                // The sticker code is the message text minus 1, so "5" selects entry 4. Text that
                // is not a number gives -1, and the bounds check leaves the image empty.
                int index = parseStickerIndex(chatMessage.getMsg(), 1);
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.GONE);
                holder.ivPic.setVisibility(View.GONE);
                holder.ivExpre.setVisibility(View.VISIBLE);
                if (index > -1 && index < ChatDatabase.sticker_1_list.length) {
                    holder.ivExpre.setImageResource(ChatDatabase.sticker_1_list[index]);
                }
                break;
            case 5: // second sticker set

                holder.contentFrame.setBackgroundResource(R.color.transparent);
                // The second set starts at 201, so "203" selects entry 2 of sticker_2_list.
                int index2 = parseStickerIndex(chatMessage.getMsg(), 201);
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.GONE);
                holder.ivPic.setVisibility(View.GONE);
                holder.ivExpre.setVisibility(View.VISIBLE);
                if (index2 > -1 && index2 < ChatDatabase.sticker_2_list.length) {
                    holder.ivExpre.setImageResource(ChatDatabase.sticker_2_list[index2]);
                }
                break;
            case 7: // text with emoji
                holder.contentFrame.setBackgroundResource(R.color.transparent);
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.VISIBLE);
                holder.ivExpre.setVisibility(View.GONE);
                holder.ivPic.setVisibility(View.GONE);
                // Three-digit emoji codes in the text are replaced by images. See
                // spannableString(String).
                holder.tvText.setText(spannableString(chatMessage.getMsg()),
                        TextView.BufferType.SPANNABLE);
                break;
            case 6: // picture
                // 设置背景
                holder.contentFrame.setBackgroundResource(R.color.transparent);
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.GONE);
                holder.ivExpre.setVisibility(View.GONE);
                holder.ivPic.setVisibility(View.VISIBLE);

                // The downloaded file, once there is one, into the view (Picasso keeps views, not a
                // passing Target, until it delivers), at once as setImageBitmap did.
                Picasso.with(mContext).load(chatMessage.getPath() == null ? null : new File(chatMessage.getPath()))
                        .noFade().into(holder.ivPic);
                break;
            case 1: // amr
            case 3: // amr
                // 设置背景
                holder.contentFrame.setBackgroundResource(chatMessage.getDirection() != 1 ? R.drawable.bg_item_chat_in : R.drawable.bg_item_chat_out);
                holder.ivVoice.setImageResource(
                        chatMessage.getDirection() == 1 ? R.drawable.image_level_chat_right
                                : R.drawable.image_level_chat_left);
                // Bubble width grows with the length in seconds. See resetMsgLayoutByLength for
                // the clamped range.
                resetMsgLayoutByLength(holder.contentFrame, chatMessage.getLength());
                holder.tvAmrLength.setText(convertAmrLength(chatMessage.getLength()));
                // The duration label shows only for states 2, 3 and 5. Other states, such as those
                // still transferring, hide it.
                holder.tvAmrLength.setVisibility(
                        (chatMessage.getState() == 3 || chatMessage.getState() == 2 || chatMessage.getState() == 5) ? View.VISIBLE
                                : View.GONE);
                // The unread dot applies only to incoming voice, and only in state 3. playVoice
                // hides it and stores state 2 on first play.
                if (chatMessage.getDirection() == 0) {
                    holder.ivUnreadFalg.setVisibility(chatMessage.getState() == 3 ? View.VISIBLE : View.GONE);
                }
                holder.ivVoice.setVisibility(View.VISIBLE);
                holder.tvText.setVisibility(View.GONE);
                holder.ivExpre.setVisibility(View.GONE);
                holder.ivPic.setVisibility(View.GONE);
                break;
            case 4:
            case 8:
            case 10: // alert with an address
                // Alert types 4, 8 and 10 share a red bubble with white text, prefixed by an icon
                // chosen from the type.
                String address = chatMessage.getDetail().getAddress();
                holder.contentFrame.setBackgroundResource(R.drawable.bg_item_chat_in_red);
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.VISIBLE);
                holder.tvText.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.ivPic.setVisibility(View.GONE);
                holder.ivExpre.setVisibility(View.GONE);
                holder.tvText.setText(
                        spannableString(chatMessage.getMsgType(), address),
                        TextView.BufferType.SPANNABLE);
                break;
            case 20: // push
                holder.contentFrame.setBackgroundResource(R.drawable.bg_item_chat_in);
                holder.contentFrame.setPadding(0, 0, 0, 0);
                String msg = chatMessage.getMsg();
                String messageTitle = chatMessage.getDetail().getTitle();
                String messageContent = chatMessage.getDetail().getContent();
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.VISIBLE);
                holder.ivPic.setVisibility(View.GONE);
                holder.ivExpre.setVisibility(View.GONE);
                // Title and content are joined with a line break when both exist. Otherwise the
                // content alone is shown, and if it is empty too, the raw message text.
                if (!StringUtil.isEmpty(messageTitle) && !StringUtil.isEmpty(messageContent)) {
                    holder.tvText.setText(messageTitle + "\n" + messageContent);
                } else if (!StringUtil.isEmpty(messageContent)) {
                    holder.tvText.setText(messageContent);
                } else {
                    holder.tvText.setText(msg);
                }
                break;
            case 0: // text
            case 11:
            case 12:
            case 13:
                // 设置背景
                holder.contentFrame.setBackgroundResource(chatMessage.getDirection() != 1 ? R.drawable.bg_item_chat_in : R.drawable.bg_item_chat_out);
                holder.contentFrame.setPadding(0, 0, 0, 0);
                holder.tvAmrLength.setVisibility(View.GONE);
                holder.ivVoice.setVisibility(View.GONE);
                holder.tvText.setVisibility(View.VISIBLE);
                holder.ivExpre.setVisibility(View.GONE);
                holder.ivPic.setVisibility(View.GONE);
                holder.tvText.setText(chatMessage.getMsg());
                break;
            default:
                break;
        }

        // Outgoing rows show the signed-in user's avatar. State 6 shows the failure flag, 4 the
        // progress bar and 5 neither; any other state leaves the layout's default visibility.
        if (chatMessage.getDirection() == 1) {
            int headRes = R.drawable.avatar_1_def;
            // With no holder, or for the device type that App.isBabyK7 matches, the second default
            // avatar is used.
            if (mHolderbean == null || App.isBabyK7(mHolderbean.getDevicetype())) {
                headRes = R.drawable.avatar_2_def;
            }
            PicassoUtils.LoadImage(mContext
                    , App.getUser(mContext).getAvatar(), holder.ivAvatar,
                    headRes, headRes, headRes);
            switch (chatMessage.getState()) {
                case 6:
                    holder.ivFailedFlag.setVisibility(View.VISIBLE);
                    holder.mProgress.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.ivFailedFlag.setVisibility(View.GONE);
                    holder.mProgress.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    holder.ivFailedFlag.setVisibility(View.GONE);
                    holder.mProgress.setVisibility(View.GONE);
                    break;
            }
        } else {
            int headRes = R.drawable.avatar_1_holder_girl;
            // Incoming rows default to the girl placeholder, switch to the boy placeholder when
            // isBoy() is true, and fall back to the second default avatar like outgoing rows.
            if (mHolderbean == null || App.isBabyK7(mHolderbean.getDevicetype())) {
                headRes = R.drawable.avatar_2_def;
            } else {
                if (mHolderbean.isBoy()) {
                    headRes = R.drawable.avatar_1_holder_boy;
                }
            }
            String url = "";
            if (mHolderbean != null)
                url = mHolderbean.getFullAvatar();
            PicassoUtils.LoadImage(mContext,
                    url, holder.ivAvatar,
                    headRes, headRes, headRes);
            // Incoming states: 1 shows the failure flag, 0 the progress bar, and 2 or 3 neither.
            switch (chatMessage.getState()) {
                case 1:
                    holder.ivFailedFlag.setVisibility(View.VISIBLE);
                    holder.mProgress.setVisibility(View.GONE);
                    break;
                case 0:
                    holder.ivFailedFlag.setVisibility(View.GONE);
                    holder.mProgress.setVisibility(View.VISIBLE);
                    break;
                case 2:
                case 3:
                    holder.ivFailedFlag.setVisibility(View.GONE);
                    holder.mProgress.setVisibility(View.GONE);
                    break;
            }
        }


        boolean isshow = false;
        // 判断是否显示时间
        if (position + 1 < chatList.size()) {
            // Example: this message at 10:05:00 and the one above at 10:02:30 are 150 s apart,
            // which is 2 whole minutes, so the time is shown.
            isshow = isShowTime(
                    chatMessage.getMsgTime(), chatList
                            .get(position + 1).getMsgTime());
        }
        if (chatMessage.getId() == 1 || isshow) {
            holder.tvMsgTime.setVisibility(View.VISIBLE);
            holder.tvMsgTime.setText(CommonUtils.formatDate(mContext,
                    chatMessage.getMsgTime()));
        } else
            holder.tvMsgTime.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        if (chatList != null && !chatList.isEmpty()) {
            return chatList.get(position).getDirection();
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two row types, matching the two layouts chosen by direction 0 and 1.
        return 2;
    }

    /**
     * Stops any playback, including sensor routing and the wake lock, and then frees the player.
     * Call it when the list goes away.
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
     * The reset returns the player to a state where the next setDataSource is accepted. The
     * animation is cancelled, the icon returns to level 1, and audio routing goes back to the
     * speaker.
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
     * Reached after prepareAsync in playVoice or rePlayVoice. Posting this starts the icon
     * animation.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        mHandler.post(this);
    }

    /**
     * Steps the icon level 1 to 2 and back to 1. A drawable starting at level 0 moves to 1. The
     * Runnable reposts itself every 300 ms only while the player is playing, so it ends by itself
     * after playback.
     */
    @Override
    public void run() {
        if (selectedViewHolder != null) {
            int level = selectedViewHolder.ivVoice.getDrawable().getLevel() + 1;
            if (level > 2) {
                level = 1;
            }
            selectedViewHolder.ivVoice.setImageLevel(level);
        }
        if (mPlayer != null && mPlayer.isPlaying())
            mHandler.postDelayed(this, 300);
    }

    /**
     * Lengths above 60 s are split into minutes and seconds: 75 gives "1′15″". Exactly 60 stays in
     * the seconds form "60″", and 45 gives "45″".
     */
    private String convertAmrLength(int length) {
        if (length > 60) {
            return String.format("%s′%s″", length / 60, length % 60);
        } else {
            return String.format("%s″", length);
        }
    }

    /**
     * Holds one row's views along with the bean and list index it was built for. It is also the
     * click and long-click listener for the row's content, progress bar and failure flag.
     */
    class ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * The bean object stored at chatList index position, so a setState through chatList also
         * changes this reference.
         */
        final ChatMsgBean data;

        final int position;
        final RelativeLayout contentFrame;
        final TextView tvMsgTime;
        final CircleImageView ivAvatar;
        final TextView tvText;
        final ImageView ivPic;
        final ImageView ivVoice;
        final ImageView ivExpre;
        final ProgressBar mProgress;
        final TextView tvAmrLength;
        final ImageView ivFailedFlag;
        final ImageView ivUnreadFalg;

        public ViewHolder(View view, ChatMsgBean data, int position) {
            this.data = data;
            this.position = position;
            contentFrame = (RelativeLayout) view
                    .findViewById(R.id.msgContent);
            tvMsgTime = (TextView) view
                    .findViewById(R.id.item_chat_tv_time);
            ivAvatar = (CircleImageView) view
                    .findViewById(R.id.item_chat_img_head);
            tvText = (TextView) view
                    .findViewById(R.id.tv_chat_message_text);
            ivVoice = (ImageView) view
                    .findViewById(R.id.item_chat_img_voice);
            ivExpre = (ImageView) view
                    .findViewById(R.id.item_chat_img_expre);
            ivPic = (ImageView) view
                    .findViewById(R.id.item_chat_pic);
            mProgress = (ProgressBar) view
                    .findViewById(R.id.item_chat_progress);
            tvAmrLength = (TextView) view
                    .findViewById(R.id.item_chat_tv_amr_length);
            ivFailedFlag = (ImageView) view
                    .findViewById(R.id.item_chat_fail);
            ivUnreadFalg = (ImageView) view
                    .findViewById(R.id.ivUnreadFlag);

            // Only these views react to taps. The long press on the content opens the delete
            // dialog.
            mProgress.setOnClickListener(this);
            ivFailedFlag.setOnClickListener(this);
            contentFrame.setOnClickListener(this);
            contentFrame.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Incoming rows offer to download again, and outgoing rows offer to send again.
                // Both go through redo().
                case R.id.item_chat_fail:
                    if (data.getDirection() == 0) {
                        redo(v, R.string.dialog_download_title, R.string.dialog_download_message, data);
                    } else {
                        redo(v, R.string.dialog_send_title, R.string.dialog_send_message, data);
                    }
                    break;
                // Tapping the spinner marks the transfer as failed. Incoming state 0 becomes 1,
                // keyed by message id. Outgoing state 4 becomes 6, keyed by the row id.
                case R.id.item_chat_progress:
                    if (data.getState() == 0) {
                        AmrManager.getManager(mContext).updateMessageStateById(mUserId,
                                mFriendId, data.getMessageId(), 1);
                        chatList.get(position).setState(1);
                        notifyDataSetChanged();
                    } else if (data.getState() == 4) {
                        AmrManager.getManager(mContext).
                                updateMessageStateById(mUserId,
                                        mFriendId, data.getId(), 6);
                        chatList.get(position).setState(6);
                        notifyDataSetChanged();
                    }
                    break;
                case R.id.msgContent:
                    switch (data.getMsgType()) {
                        case 1:
                        case 3:
                            // A voice row that is still transferring gets the same cancel
                            // behaviour as the spinner, and playback is not attempted.
                            if (data.getState() == 0) {
                                AmrManager.getManager(mContext).
                                        updateMessageStateById(mUserId,
                                                mFriendId, data.getMessageId(), 1);
                                chatList.get(position).setState(1);
                                notifyDataSetChanged();
                                break;
                            } else if (data.getState() == 4) {
                                AmrManager.getManager(mContext).
                                        updateMessageStateById(mUserId,
                                                mFriendId, data.getId(), 6);
                                chatList.get(position).setState(6);
                                notifyDataSetChanged();
                                break;
                            }
                            // isReplay is decided before stopPlayVoice clears selectedViewHolder.
                            // Tapping the message that is playing therefore only stops it, while
                            // tapping another one stops the current message and starts the new
                            // one.
                            boolean isReplay = false;
                            if (selectedViewHolder == null) {
                                isReplay = true;
                            } else if (!selectedViewHolder.data.getMessageId().equals(
                                    data.getMessageId())) {
                                isReplay = true;
                            }
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                stopPlayVoice();
                            }

                            if (isReplay) {
                                selectedViewHolder = this;
                                playVoice();
                            }
                            break;
                        case 6:
                            // Opens a full-screen viewer on the locally stored picture path.
                            new ViewLagerImage(mContext, R.style.Dialog_Fullscreen,
                                    data.getPath()).show();
                            break;
                        case 4:
                        case 8:
                        case 10:
                            PushMessageData messagedata = new PushMessageData();
                            // mFriendId must be numeric, because Long.parseLong throws otherwise.
                            messagedata.setHolderId(Long.parseLong(mFriendId));
                            messagedata.setLatitude(data.getDetail().getLatitude() + "");
                            messagedata.setLongitude(data.getDetail().getLongitude() + "");
                            messagedata.setAddress(data.getDetail().getAddress());
                            messagedata.setDate(CommonUtils.formatDate(mContext, data.getDetail().getReportTime()));
                            // Maps chat types to push types for the map screen: 4 becomes 14, 10
                            // becomes 26 and 8 becomes 12.
                            if (data.getMsgType() == 4) {
                                messagedata.setType(14);
                            } else if (data.getMsgType() == 10) {
                                messagedata.setType(26);
                            } else {
                                messagedata.setType(12);
                            }
                            Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
                            intent.putExtra("messagedata", messagedata);
                            mContext.startActivity(intent);
                            break;

                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            showDeleteDialog();
            // Consumed, so the release doesn't also click (play, or open the picture over the dialog).
            return true;
        }

        /**
         * On confirm, the stored message is deleted by its time, and on success the local file is
         * deleted and the owner is told. The adapter's own list is not edited here; the row
         * disappears when the owner passes a new cursor to refreshList.
         */
        private void showDeleteDialog() {
            CustomAlertDialog dialog = new CustomAlertDialog(mContext) {

                @Override
                public void onRightBtnClick() {
                    AmrManager.getManager(ChatListAdapter.this.mContext);
                    boolean success = AmrManager.deleteMessage(
                            mUserId, mFriendId, data.getMsgTime());
                    if (success) {
                        deleteFile(data.getPath());
                        updateListener.onUpdateList();
                        notifyDataSetChanged();
                        Toast.makeText(ChatListAdapter.this.mContext, R.string.sccg, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            dialog.setCusTitle(R.string.confirm_Delete)
                    .setLeftBtnText(R.string.cancel)
                    .setRightBtnText(R.string.sos_number_delete);
            dialog.show();
        }

        /**
         * Returns false for an empty path or a file that does not exist. Otherwise it returns the
         * result of File.delete.
         */
        private boolean deleteFile(String filePath) {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    return file.delete();
                }
            }
            return false;
        }

        /**
         * On confirm, the transfer is retried. Incoming messages drop any queued download for
         * their URL and download again. Outgoing stickers, emoji text and plain text (types 2, 5,
         * 7, 0) are uploaded again as expressions. All other outgoing types are uploaded again as
         * AMR audio.
         */
        private void redo(final View v, int titleRes, int messageRes, final ChatMsgBean data) {
            CustomAlertDialog dialog = new CustomAlertDialog(mContext) {
                @Override
                public void onRightBtnClick() {
                    boolean accurate = false;
                    String deviceType = mHolderbean.getDevicetype();
                    // The listed device types turn on the accurate flag passed to both upload
                    // calls. Any other type, including null, leaves it false.
                    if ("21".equals(deviceType)
                            || "20".equals(deviceType)
                            || "29".equals(deviceType)
                            || "30".equals(deviceType)
                            || "10".equals(deviceType)
                            || "32".equals(deviceType)
                            || "36".equals(deviceType)) {
                        accurate = true;
                    }

                    if (data.getDirection() == 0) {
                        AmrManager.getManager(ChatListAdapter.this.mContext).removeDownloadTask(data.getUrl());
                        AmrManager.getManager(ChatListAdapter.this.mContext).download(data, 1);
                    } else if (data.getMsgType() == 2 ||
                            data.getMsgType() == 7 ||
                            data.getMsgType() == 5 ||
                            data.getMsgType() == 0) {
                        AmrManager.getManager(ChatListAdapter.this.mContext).uploadExpre(data, accurate, true);
                    } else {
                        // The upload name is rebuilt as the mobile number, an underscore, the
                        // message time in yyMMddHHmmss and ".amr". It is stored back into the bean
                        // before upload.
                        String msg = mMobile
                                + "_"
                                + CommonUtils.time2Date(
                                data.getMsgTime(),
                                "yyMMddHHmmss") + ".amr";

                        data.setMsg(msg);
                        AmrManager.getManager(ChatListAdapter.this.mContext).uploadAmr(data, accurate, true);
                    }
                    // The row shows progress and hides the tapped failure flag until a refresh
                    // redraws it from its stored state.
                    mProgress.setVisibility(View.VISIBLE);
                    v.setVisibility(View.GONE);
                }
            };
            dialog.setCusTitle(titleRes)
                    .setLeftBtnText(R.string.cancel)
                    .setRightBtnText(messageRes);
            dialog.show();
        }
    }

    /**
     * Any text that is not a plain integer gives -1, which callers treat as out of range.
     */
    private int parseStickerIndex(String msg, int base) {
        try {
            return Integer.parseInt(msg) - base;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whole minutes between the two times, truncated. 119 s gives 1 and is not shown, while 120 s
     * gives 2 and is shown. A negative gap never qualifies.
     */
    private boolean isShowTime(long lastTime, long currTime) {
        boolean isTrue = false;
        long time = (lastTime - currTime) / 1000;
        long min = time / 60;
        if (min >= 2) {
            isTrue = true;
        }
        return isTrue;
    }

    /**
     * Width in dp is 60 + (length - 3) * 10, clamped to 60..180 and then converted to pixels. A
     * length of 3 gives 60 dp, 9 gives 120 dp, 20 would be 230 dp and is clamped to 180, and 1
     * would be 40 dp and is raised to 60. Height is always 50 dp.
     */
    private void resetMsgLayoutByLength(View content, int length) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content.getLayoutParams();
        int w = CommonUtils.dip2px(mContext, 60 + (length - 3) * 10);
        mMinViewWight = CommonUtils.dip2px(mContext, 60);
        mMaxViewWight = CommonUtils.dip2px(mContext, 180);
        if (w < mMinViewWight) {
            lp.width = mMinViewWight;
        } else if (w > mMaxViewWight) {
            lp.width = mMaxViewWight;
        } else {
            lp.width = w;
        }
        lp.height = CommonUtils.dip2px(mContext, 50);
        content.setLayoutParams(lp);
    }

    /**
     * Sets the content box to a fixed 100 by 100 dp square.
     */
    private void resetMsgLayoutByLength(View content) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) content.getLayoutParams();
        lp.width = CommonUtils.dip2px(mContext, 100);
        lp.height = CommonUtils.dip2px(mContext, 100);
        content.setLayoutParams(lp);
    }

    /**
     * A stored 0 means not computed yet. If the calculation itself returns 0, nothing useful is
     * cached and it runs again next time.
     */
    private int getWightFactor() {
        int factor = Hawk.get(WIGHT_FACTOR, 0);
        if (factor == 0) {
            factor = calculateWightFactor();
            Hawk.put(WIGHT_FACTOR, factor);
        }
        return factor;
    }

    private int calculateWightFactor() {
        // Screen width minus 105 dp of margins. Example: at 1080 px wide and density 3, this is
        // 1080 - 105 - 210 = 765, and 765 / 60 gives a factor of 12.
        int width = ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dpToPxInt(mContext, 35) - ScreenUtils.dpToPxInt(mContext, 70);
        return width / 60;
    }

    public void setUpdateListListener(UpdateListListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Requires a selected holder with a non-empty path. initPlayer recreates the player after a
     * release, the sensor listener is registered, and the reset allows a new data source.
     * Preparation is asynchronous, and onPrepared starts playback.
     */
    private void playVoice() {
        if (selectedViewHolder != null && selectedViewHolder.data != null
                && !"".equals(selectedViewHolder.data.getPath())) {
            initPlayer();
            registerListener();
            mPlayer.reset();
            try {
                // The first play of an incoming unread message stores state 2, hides the dot and
                // broadcasts "action_tab_new".
                if (selectedViewHolder.data.getDirection() == 0 && selectedViewHolder.ivUnreadFalg.getVisibility() == View.VISIBLE) {
                    AmrManager.getManager(mContext).
                            updateMessageStateById(mUserId, mFriendId, selectedViewHolder.data.getMessageId(), 2);
                    chatList.get(selectedViewHolder.position).setState(2);
                    selectedViewHolder.ivUnreadFalg.setVisibility(View.GONE);
                    mContext.sendBroadcast(new Intent("action_tab_new"));
                }
                // Set before prepareAsync, so stopPlayVoice and the sensor handler treat a
                // preparing player as playing.
                mPlayState = PlayerState.PLAYING;
                mPlayer.setDataSource(selectedViewHolder.data.getPath());
                mPlayer.prepareAsync();
            } catch (IOException e) {
                LogUtils.e("play error:" + e.getMessage());
                stopPlayVoice();
            }
        }
    }

    /**
     * Starts the same file again from the beginning after routing changes to the earpiece.
     * mPlayState stays PLAYING, and onPrepared restarts the animation.
     */
    private void rePlayVoice() {
        if (selectedViewHolder != null && !"".equals(selectedViewHolder.data.getPath())) {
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
    }


    /**
     * Always removes the sensor listener and the pending animation. The player is stopped and
     * reset only when the state is PLAYING, and that same branch clears the selected row.
     */
    public void stopPlayVoice() {
        unRegisterListener();
        mHandler.removeCallbacks(this);
        if (mPlayer != null) {
            if (mPlayState == PlayerState.PLAYING) {
                mPlayer.stop();
                mPlayer.reset();
                mPlayState = PlayerState.IDLE;
                if (selectedViewHolder != null) {
                    selectedViewHolder.ivVoice.setImageLevel(1);
                    selectedViewHolder = null;
                }
            }
        }
    }

    enum PlayerState {
        IDLE, PLAYING, ERROR
    }

    /**
     * unregister the listener
     **/
    public void unRegisterListener() {
        // Restores normal audio mode with the speaker on. Because the wake lock is made
        // non-reference-counted first, a single release frees it however many times it was
        // acquired.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }

        if (_sensorManager != null) {
            _sensorManager.unregisterListener(this);
        }

        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    public void registerListener() {
        if (_sensorManager != null) {
            // Registered in playVoice and removed on completion or stop, so sensor events only
            // arrive around playback.
            _sensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the proximity distance. It is acted on only while a message is PLAYING.
        f_proximiny = event.values[0];
        if (mPlayer != null && mPlayState == PlayerState.PLAYING) {

            // A reading at or beyond the maximum range counts as far: audio goes to the speaker
            // and the screen lock is let go. Anything closer routes audio to the earpiece,
            // restarts the message from its start and acquires the lock, which turns the screen
            // off while the phone is held to the ear.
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

    /**
     * Each piece is created only when it is still null, so the constructor and every playVoice
     * call can run it again cheaply. The player reports back to this adapter.
     */
    private void initPlayer() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
        }
        if (audioManager == null) {
            audioManager = ((AudioManager) mContext
                    .getSystemService(Context.AUDIO_SERVICE));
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
            wakeLock = myPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");
        }
    }

    // Prefixes the address with an icon matching the alert type, if there is one
    private CharSequence spannableString(int type, String address) {
        // Type 4 picks the SOS icon, 10 the power-off icon and 8 the out-of-safe-zone icon. Any
        // other type returns the address unchanged.
        int resid = 0;
        switch (type) {
            case 4:
                resid = R.drawable.chat_sos;
                break;
            case 10:
                resid = R.drawable.chat_power_off;
                break;
            case 8:
                resid = R.drawable.chat_out_safe_zone;
                break;
        }

        if (resid == 0) {
            return address;
        }
        // A leading space is added for the icon to cover. The span end expression evaluates to 1,
        // so only that space is replaced by the 30 dp icon.
        String text = " " + address;
        SpannableString spannableString = new SpannableString(text);
        Drawable drawable = mContext.getResources().getDrawable(resid);
        drawable.setBounds(0, 0, CommonUtils.dip2px(mContext, 30),
                CommonUtils.dip2px(mContext, 30));// 设置显示图片大小
        spannableString.setSpan(new VerticalImageSpan(drawable), 0, text.length() - text.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Appends a comma when there is none, so the last code also matches the "three digits plus
     * comma" pattern. Each match minus 101 indexes emoji_list, so "105," selects entry 4. Codes
     * out of range, or entries below 0, stay as plain text.
     */
    private CharSequence spannableString(String input) {
        if (!input.endsWith(",")) {
            input = input + ",";
        }
        SpannableString spannableString = new SpannableString(input);
        Pattern emojiPattern = Pattern.compile("[0-9]{3}" + "," + "");
        Matcher matcher = emojiPattern.matcher(input);
        while (matcher.find()) {
            int pn = Integer.valueOf(matcher.group().replace(",", ""));
            pn = pn - 101;
            if (pn > -1 && pn < ChatDatabase.emoji_list.length) {
                int idx = ChatDatabase.emoji_list[pn];
                if (idx < 0) {
                    continue;
                }
                Drawable drawable = mContext.getResources().getDrawable(idx);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                VerticalImageSpan imageSpan = new VerticalImageSpan(drawable);
                // The span covers the three digits and their comma, so the image replaces the
                // whole code.
                spannableString.setSpan(imageSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Implemented by the screen that owns the cursor. It is called after a message is deleted so
     * the list can be reloaded.
     */
    public interface UpdateListListener {
        public void onUpdateList();

    }
}
