/*
 * Backs a 20-cell emoji panel for a chat input box. Cells 0–17 show emoji images, cell 18 deletes
 * and cell 19 sends. Every cell tap goes through one internal dispatcher, which either edits the
 * shared EditText (appending image spans or removing text) or reads it to build a message. Both
 * the send cell and the keyboard's send action (onEditorAction) end in sendMsg, which stamps the
 * message with the current user, the holder and the time, and hands it to AmrManager for the
 * holder's family group. An optional outside listener is told after each send attempt.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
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

import androidx.annotation.NonNull;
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

public class GroupChatEmojiGridAdapter extends RecyclerView.Adapter<GroupChatEmojiGridAdapter.ViewHolder> implements EditText.OnEditorActionListener {
    private Context context;
    private User currentUser;
    private HolderBean currentHolder;
    private EditText inputText;
    /**
     * Set once in the constructor from the holder's device type and passed unchanged to every
     * upload.
     */
    boolean androidDeviceFlag;
    private static final int TYPE_IV = 0;
    private static final int TYPE_DEL = 1;
    private static final int TYPE_BT = 2;
    private LayoutInflater mInflater;
    /**
     * Single dispatcher for all cells: the bound click handlers pass it the tapped position, and
     * the branch comes from getItemViewType, so a cell's role depends only on its index.
     */
    private OnItemClickLitener mOnItemClickListener = new OnItemClickLitener() {

        @Override
        public void onItemClick(View v, int position) {

            if (getItemViewType(position) == TYPE_DEL) {
                // Deletes the last image span in the whole text, not the one at the cursor. Each
                // emoji is stored as a four-character code covered by one span, so removing the
                // span's range removes the whole code at once.
                Spanned spanned = inputText.getEditableText();
                ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
                if (spans != null && spans.length > 0) {
                    int start = spanned.getSpanStart(spans[spans.length - 1]);
                    int end = spanned.getSpanEnd(spans[spans.length - 1]);
                    inputText.getText().delete(start, end);
                } else {
                    // With no image spans left, falls back to deleting the one character just
                    // before the cursor; at cursor 0 nothing happens.
                    int selection = inputText.getSelectionStart();
                    if (selection > 0) {
                        inputText.getText().delete(selection - 1, selection);
                    }
                }

            } else if (getItemViewType(position) == TYPE_IV) {
                // Blanks are stripped before the check. When EmojiFilter.isWherecomEmoji rejects
                // the current text, the box is cleared, so an emoji is never appended after text
                // the filter rejects.
                String inputText_edit = StringUtil.replaceBlank(inputText.getText().toString());
                if (!EmojiFilter.isWherecomEmoji(inputText_edit)) {
                    inputText.setText("");
                }
                Bitmap bitmap = null;
                bitmap = BitmapFactory.decodeResource(context.getResources(), ChatDatabase.emoji_list[position]);
                if (bitmap != null) {
                    // Scales the emoji bitmap to a 25dp square, each axis on its own. For a 100×80
                    // image where dip2px gives 50, the scales are 0.5 for width and 0.625 for
                    // height.
                    int rawHeigh = bitmap.getHeight();
                    int rawWidth = bitmap.getWidth();
                    int newHeight = CommonUtils.dip2px(context, 25);
                    int newWidth = CommonUtils.dip2px(context, 25);
                    float heightScale = ((float) newHeight) / rawHeigh;
                    float widthScale = ((float) newWidth) / rawWidth;
                    Matrix matrix = new Matrix();
                    matrix.postScale(widthScale, heightScale);
                    Bitmap bit = Bitmap.createBitmap(bitmap, 0, 0, rawWidth, rawHeigh, matrix, true);
                    ImageSpan imageSpan = new ImageSpan(context, bit);
                    // The item code plus a comma is exactly four characters; position 0 gives
                    // "101,". The span over 0..4 therefore draws the image over the whole code,
                    // while the text itself still carries the code.
                    SpannableString spannableString = new SpannableString(getItem(position) + ",");
                    spannableString.setSpan(imageSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inputText.append(spannableString);
                }
            } else if (getItemViewType(position) == TYPE_BT) {
                // Text is read before the box is cleared below. The raw string is what gets sent;
                // the blank-stripped copy only decides the message type.
                String inputText_str = inputText.getText().toString();
                String inputText_edit = StringUtil.replaceBlank(inputText.getText().toString());
                if (!StringUtil.isEmpty(inputText_str)) {
                    if (EmojiFilter.isWherecomEmoji(inputText_edit)) {
                        // Text the filter accepts is sent as type 7 with its trailing comma cut
                        // off, so "101,105," becomes "101,105". Other text is sent unchanged as
                        // type 0.
                        int length = inputText_str.lastIndexOf(",");
                        String send_str = inputText_str.substring(0, length);
                        sendMsg(send_str, 7);
                    } else {
                        sendMsg(inputText_str, 0);
                    }
                }
                // The box is cleared and the outside listener notified even when nothing was sent.
                inputText.setText("");
                if (onItemClickListener != null) {
                    onItemClickListener.onEmojiItemClick();
                }
            }
        }

    };

    public GroupChatEmojiGridAdapter(Context context, User user, HolderBean holder, EditText editText) {

        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = user;
        this.currentHolder = holder;
        this.inputText = editText;
        // True when the holder's device type equals any of seven listed codes; a null device type
        // gives false.
        androidDeviceFlag = "21".equals(currentHolder.getDevicetype()) || "20".equals(currentHolder.getDevicetype()) || "29".equals(currentHolder.getDevicetype()) || "30".equals(currentHolder.getDevicetype()) || "32".equals(currentHolder.getDevicetype()) || "10".equals(currentHolder.getDevicetype()) || "36".equals(currentHolder.getDevicetype());
    }

    public void setOnItemClickListener(EmojiAdapterOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private EmojiAdapterOnItemClickListener onItemClickListener;


    /**
     * Maps positions 0–17 to codes "101" through "118", with the number zero-padded to two digits
     * after the leading 1. Any other position, including the delete and send cells, gives an empty
     * string.
     */
    public String getItem(int position) {

        if (position >= 0 && position < 18) {
            return String.format(Locale.ROOT, "1%02d", position + 1);

        } else {
            return "";
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Emoji and delete cells share one layout, and both build their holder with TYPE_IV so it
        // looks up the ivExpre ImageView. Only the send cell uses the button layout.
        if (viewType == TYPE_IV) {
            v = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            return new ViewHolder(v, TYPE_IV);
        } else if (viewType == TYPE_DEL) {
            v = LayoutInflater.from(context).inflate(R.layout.chat_expression_item, null);
            return new ViewHolder(v, TYPE_IV);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.grid_bt_send_emoji, null);
            return new ViewHolder(v, TYPE_BT);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Every image cell is set to a 40dp square.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dip2px(context,40),CommonUtils.dip2px(context,40));
        if (getItemViewType(position) == TYPE_IV) {
            ImageView ivExpre = (ImageView) holder.itemView;
            ivExpre.setLayoutParams(layoutParams);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // For positions below 18, getItemId returns a drawable resource id, so the cast back
            // to int is exact.
            ivExpre.setImageResource((int) getItemId(position));
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position used is the one captured when the cell was bound.
                    mOnItemClickListener.onItemClick(ivExpre,position);
                }
            });
        } else if (getItemViewType(position) == TYPE_DEL) {
            ImageView ivExpre = (ImageView) holder.itemView;
            ivExpre.setLayoutParams(layoutParams);
            ivExpre.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivExpre.setImageResource(R.drawable.btn_chat_delete);
            ivExpre.setPadding(5, 5, 5, 5);
            ivExpre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(ivExpre,position);
                }
            });
        }else{
            // The send cell only gets a click handler here; its look comes from its layout.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    @Override
    public long getItemId(int i) {
        // Below 18 this returns the emoji's drawable resource id. The two control cells return
        // their own position, so all 20 ids differ as long as no drawable id equals 18 or 19.
        if (i < 18) {
            return ChatDatabase.emoji_list[i];
        } else {
            return i;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed count: 18 emoji plus the delete and send cells.
        return 20;
    }

    public int getItemViewType(int position) {

        if (position < 18) {
            return TYPE_IV;
        } else if (position == 18) {
            return TYPE_DEL;
        } else {
            return TYPE_BT;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On the keyboard send action, non-empty text that EmojiFilter.containsEmoji flags is kept
        // and a toast is shown. Otherwise the box is cleared and the text is sent as type 0. The
        // outside listener is notified either way, and true is returned for every action id, so
        // the event is always consumed.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            String inputStr_str = inputText.getText().toString();
            if (!StringUtil.isEmpty(inputStr_str)) {
                if (EmojiFilter.containsEmoji(inputStr_str)) {
                    ToastUtil.show(context, R.string.chatContainsEmoji);
                } else {
                    inputText.setText("");
                    sendMsg(inputStr_str, 0);
                }
            }

            if (onItemClickListener != null) {
                onItemClickListener.onEmojiItemClick();
            }
        }
        return true;
    }

    private void sendMsg(String content, int msgType) {

        // The time is taken when the message is built; sender and recipient are the user id and
        // holder id as strings.
        long time = System.currentTimeMillis();
        ChatMsgBean chatMsgBean = new ChatMsgBean();
        chatMsgBean.setMsgTime(time);
        chatMsgBean.setMsg(content);
        chatMsgBean.setMsgType(msgType);

        chatMsgBean.setFrom(String.valueOf(currentUser.getId()));
        chatMsgBean.setTo(String.valueOf(currentHolder.getHolderId()));
        AmrManager.getManager(context).uploadGroupChatExpre(chatMsgBean, androidDeviceFlag, false, currentHolder.getFamilyGroupId());
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides the base ViewHolder.itemView. Through this type it refers to the inner ImageView
         * or send button found by id, not the inflated root, and onBindViewHolder relies on that
         * for its ImageView cast.
         */
        View itemView;

        public ViewHolder(View itemView, int type) {
            super(itemView);
            if (type == TYPE_IV) {
                this.itemView = itemView.findViewById(R.id.ivExpre);
            } else {
                this.itemView = itemView.findViewById(R.id.btSend);
            }
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }


    public interface EmojiAdapterOnItemClickListener {
        void onEmojiItemClick();
    }

}
