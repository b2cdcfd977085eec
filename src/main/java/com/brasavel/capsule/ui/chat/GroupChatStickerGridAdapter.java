/*
 * Shows one page of group-chat stickers in a grid, with pagerSize cells starting at sticker
 * pagerIndex * pagerSize. Tapping a cell sends that sticker as a message to the holder's family
 * group. The device-type flag chooses the drawable list, the format of each sticker's code and the
 * message type. An optional listener is notified after each send.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.CommonUtils;

import java.util.Locale;

public class GroupChatStickerGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Context context;
    private User currentUser;
    private HolderBean currentHolder;
    boolean androidDeviceFlag;
    int pagerIndex = 0;
    int pagerSize = 8;

    /**
     * This constructor leaves androidDeviceFlag false, so it shows page 0 with 8 cells drawn from
     * sticker_1_list, using plain numeric codes.
     */
    public GroupChatStickerGridAdapter(Context context, User user, HolderBean holder) {

        this.context = context;
        this.currentUser = user;
        this.currentHolder = holder;
        pagerIndex = 0;
        pagerSize = 8;
    }

    public GroupChatStickerGridAdapter(Context context, User user, HolderBean holder, int pagerIndex, int pagerSize) {

        this.context = context;
        this.currentUser = user;
        this.currentHolder = holder;
        this.pagerIndex = pagerIndex;
        this.pagerSize = pagerSize;
        // True when the holder's device type equals any of six listed codes.
        androidDeviceFlag = "21".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype()) || "30".equals(currentHolder.getDevicetype()) || "10".equals(currentHolder.getDevicetype()) || "36".equals(currentHolder.getDevicetype());
    }

    public void setOnItemClickListener(StickerAdapterOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private StickerAdapterOnItemClickListener onItemClickListener;

    @Override
    public int getCount() {
        return pagerSize;
    }

    @Override
    public String getItem(int i) {
        // Codes are one-based and continue across pages. With pagerIndex 1, pagerSize 8 and i 2
        // the index is 11, giving "211" when the flag is set and "11" otherwise.
        int index = i + pagerIndex * pagerSize + 1;
        if (androidDeviceFlag) {
            return String.format(Locale.ROOT, "2%02d", index);
        } else {
            return "" + index;
        }
    }

    @Override
    public long getItemId(int i) {
        if (androidDeviceFlag) {
            // Uses the same page offset as getItem but zero-based, so cell i reads list entry i +
            // pagerIndex * pagerSize.
            return ChatDatabase.sticker_2_list[i + pagerIndex * pagerSize];
        } else {
            return ChatDatabase.sticker_1_list[i + pagerIndex * pagerSize];
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new item view is inflated on each call and given a minimum height of 60dp.
        View convertView_v = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
        ImageView ivExpre = (ImageView) convertView_v.findViewById(R.id.ivExpre);
        ivExpre.setImageResource((int) getItemId(position));
        convertView_v.setMinimumHeight(CommonUtils.dip2px(context, 60));
        return convertView_v;
    }

    @Override

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long time = System.currentTimeMillis();
        ChatMsgBean chatMsgBean = new ChatMsgBean();
        chatMsgBean.setMsgTime(time);
        chatMsgBean.setMsg(getItem(position).toString());
        // The message type is 5 when the flag is set and 2 otherwise; the content is the sticker
        // code from getItem.
        if (androidDeviceFlag) {
            chatMsgBean.setMsgType(5);
        } else {
            chatMsgBean.setMsgType(2);
        }
        chatMsgBean.setFrom(String.valueOf(currentUser.getId()));
        chatMsgBean.setTo(String.valueOf(currentHolder.getHolderId()));
        AmrManager.getManager(context).uploadGroupChatExpre(chatMsgBean, androidDeviceFlag, false, currentHolder.getFamilyGroupId());
        if (onItemClickListener != null) {
            onItemClickListener.onStickerItemClick();
        }
    }

    public interface StickerAdapterOnItemClickListener {
        void onStickerItemClick();
    }
}
