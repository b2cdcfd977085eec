/*
 * A RecyclerView adapter for the emoji panel of a chat screen, with 20 cells. Positions 0 to 17
 * show emoji images, position 18 is a delete key and position 19 is a send button. Every click
 * goes through the private mOnItemClickListener. An emoji click adds a code such as "101," to the
 * EditText, with a scaled image span drawn over it. The delete key removes the last image span, or
 * else the character before the cursor. Send, and the keyboard's send action through
 * onEditorAction, build a ChatMsgBean from the current user to the current holder and pass it to
 * AmrManager.uploadExpre. Afterwards the outside EmojiAdapterOnItemClickListener is told that a
 * send happened.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.Locale;

/**
 * The three view types depend only on position: below 18 is an image, 18 is delete and 19 is send,
 * matching getItemCount() of 20.
 */
public class EmojiGridAdapter extends RecyclerView.Adapter<EmojiGridAdapter.ViewHolder>
        implements TextView.OnEditorActionListener {
    private static final int TYPE_IV = 0;
    private static final int TYPE_DEL = 1;
    private static final int TYPE_BT = 2;

    private LayoutInflater mInflater;

    private Context context;
    private User currentUser;
    private HolderBean currentHolder;
    private EditText inputText;
    /**
     * True when the holder's device type string is one of the seven listed codes; it is handed to
     * uploadExpre unchanged with every message sent from here.
     */
    boolean androidDeviceFlag;
    private EmojiAdapterOnItemClickListener onItemClickListener;

    public EmojiGridAdapter(Context context, User currentUser, HolderBean currentHolder, EditText inputText) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = currentUser;
        this.currentHolder = currentHolder;
        this.inputText = inputText;
        // Device type is read from currentHolder, so the holder must not be null when the adapter
        // is built.
        androidDeviceFlag = "21".equals(this.currentHolder.getDevicetype()) || "20".equals(this.currentHolder.getDevicetype()) ||
                "29".equals(this.currentHolder.getDevicetype()) || "30".equals(this.currentHolder.getDevicetype()) || "32".equals(this.currentHolder.getDevicetype()) ||
                "10".equals(this.currentHolder.getDevicetype())  || "36".equals(this.currentHolder.getDevicetype());
    }

    public void setOnItemClickListener(EmojiAdapterOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Builds a three-character code from position + 1 padded to two digits: position 0 gives "101"
     * and position 17 gives "118"; positions outside 0 to 17 give "".
     */
    public String getItem(int position) {
        if (position < 0 || position >= 18) {
            return "";
        }
        String name = String.format(Locale.ROOT, "1%02d", (position + 1));
        return name;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A null parent means the layout's own root params are dropped; onBindViewHolder sets 40dp
        // params on image cells to make up for it.
        if (viewType == TYPE_IV) {
            View view = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            return new ViewHolder(view,TYPE_IV);
        } else if (viewType == TYPE_DEL) {
            // The delete cell uses the emoji layout and is built as TYPE_IV, so its holder finds
            // ivExpre and can be cast to ImageView in onBindViewHolder.
            View view = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            return new ViewHolder(view,TYPE_IV);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.grid_bt_send_emoji, null);
            return new ViewHolder(view,TYPE_BT);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each image cell is given a 40dp by 40dp box, converted to pixels for the current screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dip2px(context, 40), CommonUtils.dip2px(context, 40));
        if (getItemViewType(position) == TYPE_IV) {
            final ImageView ivExpre = (ImageView) holder.itemView;
            ivExpre.setLayoutParams(layoutParams);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // For positions below 18 getItemId returns a drawable resource id from
            // ChatDatabase.emoji_list, so the id is used straight as the image.
            ivExpre.setImageResource((int) getItemId(position));
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound position is captured here, so a click passes the position the cell
                    // was bound with to the shared listener.
                    mOnItemClickListener.onItemClick(ivExpre, position);
                }
            });
        } else if (getItemViewType(position) == TYPE_DEL) {
            final ImageView ivExpre = (ImageView) holder.itemView;
            ivExpre.setLayoutParams(layoutParams);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivExpre.setImageResource(R.drawable.btn_chat_delete);
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(ivExpre, position);
                }
            });
        } else {
            // The send cell gets no layout params or image here; only its click is wired.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions 0 to 17 return a drawable id, and 18 and 19 return the position itself;
        // positions 18 or more must never reach the emoji_list lookup.
        if (position < 18) {
            return ChatDatabase.emoji_list[position];
        } else {
            return position;
        }
    }

    @Override
    public int getItemCount() {
        return 20;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 18) {
            return TYPE_IV;
        } else if (position == 18) {
            return TYPE_DEL;
        } else {
            return TYPE_BT;
        }
    }

    //定义监听
    public interface EmojiAdapterOnItemClickListener {
        /**
         * Called after a send from the send button or from the keyboard's send action, whether or
         * not any text was sent.
         */
        void onEmojiItemClick();
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * This field hides RecyclerView.ViewHolder.itemView, so holder.itemView in this class is
         * the found child view (ivExpre or btSend), not the inflated root.
         */
        View itemView;

        public ViewHolder(View itemView, int type) {
            super(itemView);
            if (type == TYPE_IV) {
                // Both image cells and the delete cell are built with TYPE_IV, so only the send
                // cell looks up btSend.
                this.itemView = itemView.findViewById(R.id.ivExpre);
            } else {
                this.itemView = itemView.findViewById(R.id.btSend);
            }
        }
    }

    private OnItemClickLitener mOnItemClickListener = new OnItemClickLitener() {
        @Override
        public void onItemClick(View view, int position) {
            // The cell type is worked out again from the position, so the action does not depend
            // on which view was clicked.
            if (getItemViewType(position) == TYPE_DEL) {
                // 自定义删除按钮被点击
                Spanned spanned = inputText.getEditableText();
                ImageSpan[] imageSpans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
                // If the text has image spans, the last one returned by getSpans is removed with
                // the whole range it covers (such as "101,"), wherever the cursor is.
                if (imageSpans != null && imageSpans.length > 0) {
                    int start = spanned.getSpanStart(imageSpans[imageSpans.length - 1]);
                    int end = spanned.getSpanEnd(imageSpans[imageSpans.length - 1]);
                    inputText.getText().delete(start, end);
                } else {
                    int selection = inputText.getSelectionStart();
                    // Without spans, the character just before the cursor is removed; nothing
                    // happens when the cursor is at the start or there is no selection (-1).
                    if (selection > 0) {
                        inputText.getText().delete(selection - 1, selection);
                    }
                }
            } else if (getItemViewType(position) == TYPE_IV) {
                // If the current text, with blanks removed, is not made only of emoji codes, it is
                // cleared first, so typed text and emoji codes are never mixed in one message.
                if(!EmojiFilter.isWherecomEmoji(StringUtil.replaceBlank(inputText.getText().toString()))){
                    inputText.setText("");
                }

                Bitmap bitmap = BitmapFactory.decodeResource(
                        context.getResources(), ChatDatabase.emoji_list[position]);
                if (bitmap != null) {
                    int rawHeight = bitmap.getHeight();
                    int rawWidth = bitmap.getWidth();
                    //修改大小
                    int newHeight = CommonUtils.dip2px(context, (float) 25);
                    int newWidth = CommonUtils.dip2px(context, (float) 25);
                    // 计算缩放因子
                    float heightScale = ((float) newHeight) / rawHeight;
                    float widthScale = ((float) newWidth) / rawWidth;
                    // 新建立矩阵
                    Matrix matrix = new Matrix();
                    matrix.postScale(widthScale, heightScale);
                    // 产生缩放后的Bitmap对象
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, rawWidth,
                            rawHeight, matrix, true);
                    // 将bitmap放置到ImageSpan中
                    ImageSpan imageSpan = new ImageSpan(context, newBitmap);
                    SpannableString spannableString = new SpannableString(getItem(position) + ",");
                    // The span covers characters 0 to 4 of the code plus its comma, for example
                    // "101,", so the image is drawn over the whole code.
                    spannableString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    //将选择的图片追加到输入框后
                    inputText.append(spannableString);
                }
            } else if (getItemViewType(position) == TYPE_BT) {
                // 自定义发送按钮被点击
                String str = inputText.getText().toString();
                String text2 = StringUtil.replaceBlank(inputText.getText().toString());
                if (!StringUtil.isEmpty(str)) {
                    // An emoji-only message is sent as type 7 with everything from the last comma
                    // onward removed: "101,102," is sent as "101,102"; any other text is sent as
                    // is with type 0.
                    if (EmojiFilter.isWherecomEmoji(text2)) {
                        String wherecom = str.substring(0, str.lastIndexOf(","));
                        sendMsg(wherecom, 7);
                    } else {
                        sendMsg(str, 0);
                    }
                }
                // The input is cleared even when it was empty and nothing was sent.
                inputText.setText("");
                if (EmojiGridAdapter.this.onItemClickListener != null) {
                    EmojiGridAdapter.this.onItemClickListener.onEmojiItemClick();
                }
            }
        }
    };
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME send action is handled; the method returns true for every action, so other
        // actions are consumed with no effect.
        if(actionId == EditorInfo.IME_ACTION_SEND){
            String msg = this.inputText.getText().toString();
            if(!StringUtil.isEmpty(msg)) {
                // Keyboard sends that contain emoji are refused with a toast and the text is left
                // in place; otherwise the input is cleared before the type 0 message goes out.
                if (EmojiFilter.containsEmoji(msg)) {
                    ToastUtil.show(this.context, R.string.chatContainsEmoji);
                } else {
                    this.inputText.setText("");
                    sendMsg(msg, 0);
                }
            }
            if (EmojiGridAdapter.this.onItemClickListener != null) {
                EmojiGridAdapter.this.onItemClickListener.onEmojiItemClick();
            }
        }
        return true;
    }


    private void sendMsg(String msg, int msgType) {
        // The send time is the message time; from and to are the current user id and the holder
        // id, both turned into strings.
        long msgTime = System.currentTimeMillis();
        ChatMsgBean bean = new ChatMsgBean();
        bean.setMsgTime(msgTime);
        bean.setMsg(msg);
        bean.setMsgType(msgType);
        bean.setFrom(String.valueOf(this.currentUser.getId()));
        bean.setTo(String.valueOf(this.currentHolder.getHolderId()));
        AmrManager.getManager(this.context)
                .uploadExpre(bean, androidDeviceFlag, false);
    }
}
