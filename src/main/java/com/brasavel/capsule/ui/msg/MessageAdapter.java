/*
 * Holds a sorted copy of the fragment's message list, renders each row from it, and also handles
 * the list's taps and long presses. Taps branch by content: follow requests get an accept/refuse
 * dialog, photo links open PhotoViewActivity, messages with a recording toggle a single
 * MediaPlayer, and messages with coordinates open the map screen. Deletions and follow answers go
 * through DeleteCallback. On success it drops the message from both the copy and the fragment's
 * list, then asks the fragment, through its handler, to redraw. mPlaying and mPlayer together
 * track the one recording that plays, and each stop path clears both.
 */
package com.brasavel.capsule.ui.msg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The message tab's rows, newest first: each message's kind, time and place. A tap opens a message
 * that has a position on the map, or plays (and stops) its recording; a long press deletes it.
 */
public class MessageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Called after every notifyDataSetChanged, including the ones this adapter makes itself after
     * sorting or a playback change.
     */
    public interface AdapterDataSetChangedListener {
        void dataSetChanged();
    }

    private final Context mContext;
    /** The fragment's handler: message 0 asks it to redraw the list. */
    private final Handler mHandler;
    /**
     * The display copy, sorted newest first; mSource keeps the caller's order.
     */
    private final List<PushMessageData> mData = new ArrayList<>();
    /** The fragment's own list, kept in step when a message is deleted. */
    private List<PushMessageData> mSource;
    private AdapterDataSetChangedListener mListener;
    /**
     * Only one player exists at a time; callers release the old one through stopPlay before play()
     * creates the next.
     */
    private MediaPlayer mPlayer;
    /** The message whose recording plays, or null. */
    private PushMessageData mPlaying;

    public MessageAdapter(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setAdapterDataSetChangedListener(AdapterDataSetChangedListener listener) {
        mListener = listener;
    }

    /** Shows these messages (the watch's push log and the system messages together). */
    public void updateList(List<PushMessageData> list, HolderBean holder) {
        // Keeping the caller's list lets a deletion remove the same message from it too; a null
        // list just empties the rows.
        mSource = list;
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        // Dates are "yyyy-MM-dd HH:mm:ss", so their text order is their time order.
        Collections.sort(mData, new Comparator<PushMessageData>() {
            @Override
            public int compare(PushMessageData a, PushMessageData b) {
                // The order is descending because b is compared with a. A null date becomes the
                // text null, whose first letter sorts above any digit, so such messages come
                // first.
                return String.valueOf(b.getDate()).compareTo(String.valueOf(a.getDate()));
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Lets an outside listener react to every refresh, such as a change in the row count.
        if (mListener != null) {
            mListener.dataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public PushMessageData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is re-sorted or a row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; every field below is set on each call, so a reused view shows no
        // stale text or playing mark.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_message, parent, false);
        }
        PushMessageData data = getItem(position);
        // When a message has no address, its text is shown in the place column instead.
        String place = StringUtil.isEmpty(data.getAddress()) ? data.getMsg() : data.getAddress();
        ((TextView) convertView.findViewById(R.id.message_item_type)).setText(typeText(data.getType()));
        ((TextView) convertView.findViewById(R.id.message_item_time)).setText(data.getDate());
        ((TextView) convertView.findViewById(R.id.message_item_address)).setText(place);
        // This compares identity, so only the very object passed to play() shows the playing mark.
        convertView.findViewById(R.id.message_item_playing).setVisibility(data == mPlaying ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Maps a message type code to its row label resource; any code not listed falls back to
     * message_row_other.
     */
    private int typeText(int type) {
        switch (type) {
            case 12:
                return R.string.message_row_fence;
            case 14:
                return R.string.message_row_sos;
            case 15:
                return R.string.message_row_position;
            case 17:
                return R.string.message_row_battery;
            case 20:
                return R.string.message_row_silent;
            case 21:
                return R.string.message_row_follow_request;
            case 22:
                return R.string.message_row_follow_agreed;
            case 23:
                return R.string.message_row_follow_refused;
            case 24:
                return R.string.message_row_vibration;
            case 25:
                return R.string.message_row_call;
            case 26:
                return R.string.message_row_power;
            default:
                return R.string.message_row_other;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's header rows shift positions; the list maps them back to this adapter's items.
        Object item = parent.getItemAtPosition(position);
        // Header or footer rows give back something that is not a message, or null, so the tap is
        // ignored.
        if (!(item instanceof PushMessageData)) {
            return;
        }
        final PushMessageData data = (PushMessageData) item;
        if (data.getType() == 21) {
            // A follow request: the admin accepts or refuses it, and either way it leaves the list.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Both answers use DeleteCallback, so on success the request is removed
                        // locally just like a deleted message.
                        SWHttpApi.passApply(new DeleteCallback(), data);
                    } else {
                        SWHttpApi.refuseApply(new DeleteCallback(), data);
                    }
                }
            };
            new AlertDialog.Builder(mContext).setMessage(data.getMsg())
                    .setPositiveButton(R.string.message_row_follow_accept, answer)
                    .setNegativeButton(R.string.message_row_follow_refuse, answer).show();
            return;
        }
        // A photo the watch took (on takePhoto) comes as a message whose text is the picture's URL.
        if (String.valueOf(data.getMsg()).matches("(?i)https?://\\S+\\.(jpe?g|png)")) {
            mContext.startActivity(new Intent(mContext, PhotoViewActivity.class).putExtra("url", data.getMsg())
                    .putExtra("date", data.getDate()).putExtra("imei", data.getImei()).putExtra("nickname", data.getName()));
            return;
        }
        // The full recording URL wins over the short one when both are set.
        String record = StringUtil.isEmpty(data.getFullTapUrl()) ? data.getTapeurl() : data.getFullTapUrl();
        if (!StringUtil.isEmpty(record)) {
            // Tapping the row that already plays only stops it; tapping another row stops the
            // current recording and starts the new one.
            boolean again = data == mPlaying;
            stopPlay();
            resetCurrentPlayFlag();
            if (!again) {
                play(data, record);
            }
            // Redraws at once so the playing mark moves before the audio is prepared.
            notifyDataSetChanged();
        } else if (StringUtil.toDouble(data.getLatitude(), 0) != 0 || StringUtil.toDouble(data.getLongitude(), 0) != 0) {
            Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
            intent.putExtra("messagedata", data);
            mContext.startActivity(intent);
        }
    }

    private void play(final PushMessageData data, String url) {
        // Set first so the row already shows as playing while the stream prepares.
        mPlaying = data;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(url);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                    resetCurrentPlayFlag();
                    notifyDataSetChanged();
                }
            });
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs in the background, and the listener above starts playback once it
            // is ready; failures from the setup calls are caught below.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // Releases the half-built player and clears the mark; the caller still redraws after
            // play() returns.
            stopPlay();
            resetCurrentPlayFlag();
            ToastUtil.show(mContext, R.string.message_row_play_failed);
        }
    }

    /** Stops and releases the recording that plays, if any. */
    public void stopPlay() {
        if (mPlayer != null) {
            // The reference is dropped after release, so a later stopPlay does nothing.
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** No row shows as playing any more. */
    public void resetCurrentPlayFlag() {
        // Kept apart from stopPlay; every caller pairs the two and then redraws.
        mPlaying = null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof PushMessageData)) {
            // Returning false for non-message rows leaves the press to the list's normal handling.
            return false;
        }
        final PushMessageData data = (PushMessageData) item;
        new CustomAlertDialog(mContext) {
            @Override
            public void onRightBtnClick() {
                delete(data);
            }
        }.setCusTitle(R.string.message_row_delete_confirm)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.ok)
                .show();
        // Consumes the press so no click follows it.
        return true;
    }

    /** Follow requests and answers are system messages; the rest are the watch's push log. */
    private void delete(PushMessageData data) {
        DeleteCallback callback = new DeleteCallback();
        int type = data.getType();
        // Types 21, 22 and 23 are deleted through the system-message call; every other type goes
        // through the push-message call.
        if (type == 21 || type == 22 || type == 23) {
            SWHttpApi.delSystemMsgList(callback, data);
        } else {
            SWHttpApi.delPushMessage(callback, data);
        }
    }

    private class DeleteCallback extends BaseApi.SampleCallback {
        @Override
        public void onFailure(Exception e, ApiEnum apiInt, Object tag) {
            // A failure takes the same path as a rejected reply: the exception's text is shown, or
            // the default text if it has none.
            onApiResult(false, e.getMessage(), apiInt, null, tag);
        }

        @Override
        public void onApiResult(boolean success, String message, ApiEnum apiInt, ReturnBean<?> entity, Object tag) {
            if (!success) {
                ToastUtil.show(mContext, StringUtil.isEmpty(message) ? mContext.getString(R.string.message_row_delete_failed) : message);
                return;
            }
            // The tag is taken to be the message that was sent. remove() matches by equals, so the
            // tag must equal the object held in the lists.
            PushMessageData data = (PushMessageData) tag;
            // Deleting the playing message stops its audio first, so no player outlives its row.
            if (data == mPlaying) {
                stopPlay();
                resetCurrentPlayFlag();
            }
            mData.remove(data);
            if (mSource != null) {
                mSource.remove(data);
            }
            // The redraw is left to the fragment, which handles message 0, rather than calling
            // notifyDataSetChanged here.
            mHandler.sendEmptyMessage(0);
        }
    }
}
