/*
 * Keeps a per-conversation local message store in step with the chat server, for both private and
 * group chats. Fetched history is written as incoming rows through GetChatListCallback. Rows whose
 * type carries a file become DownloadTask jobs on a shared cached thread pool, with duplicates
 * dropped by URL in one map per chat kind. Outgoing messages are inserted with state 4, and voice
 * clips are uploaded first; SendChatMsgCallback then sets the row to state 5 or 6, finding voice
 * rows by local path and other rows by time plus text. One static listener per chat kind hears of
 * sends, successes and arrivals, and the single instance made by getManager owns the context,
 * handler and executor.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.util.LogUtils;
import com.orhanobut.hawk.Hawk;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.GroupChatMsgBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AmrManager {

    /**
     * Static so the static delete methods can reach it; it holds whichever context the first
     * getManager call passed, and later calls' contexts are ignored.
     */
    private static Context mContext;

    private static AmrManager sManager;

    /**
     * Always tied to the main looper: new Handler() on the main thread picks up the main looper,
     * and the other branch names it explicitly, so anything posted through it runs on the UI
     * thread.
     */
    private Handler mHandler;
    /**
     * Cached pool: each submitted download gets a free or new thread, so several files can
     * download at once.
     */
    private ExecutorService mExecutor;
    /**
     * Upload token from the last successful token response; it is also written to Hawk under
     * "uptoken".
     */
    private static String token = "";

    /**
     * The downloadType values that download and GetChatListCallback pass; only 2 selects the group
     * tables and task map, and every other value is treated as a private chat.
     */
    private int IS_CHAT_DOWNLOAD = 1;//语聊
    private int IS_GROUP_CHAT_DOWNLOAD = 2;//群聊

    /**
     * In-flight downloads keyed by message URL, so a second download call for the same URL while
     * one is pending starts no new task; group downloads have their own map.
     */
    private HashMap<String, DownloadTask> mTaskMap = new HashMap<>();
    private HashMap<String, DownloadTask> mGroupChatTaskMap = new HashMap<>();

    /**
     * Static single listeners: setting one replaces the previous, and every call site checks for
     * null first.
     */
    private static SendMessageListener sml;
    private static SendGroupChatMessageListener mGroupChatMessageListener;

    /**
     * Private; built only through getManager.
     */
    private AmrManager(Context context) {
        mContext = context;
        mExecutor = Executors.newCachedThreadPool();

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            mHandler = new Handler();
        } else {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void setSendMessageListener(SendMessageListener l) {
        sml = l;
    }

    public void setSendGroupChatMessageListener(SendGroupChatMessageListener l) {
        mGroupChatMessageListener = l;
    }

    /**
     * Creates the instance on the first call, under a class-level lock; the context argument is
     * used only then.
     */
    public static AmrManager getManager(Context context) {
        if (sManager == null) {
            synchronized (AmrManager.class) {
                if (sManager == null) {
                    sManager = new AmrManager(context);
                }
            }
        }

        return sManager;
    }

    /**
     * Requests up to 100 private messages after the newest locally stored msg_id.
     * GetChatListCallback, built with keepTypes false, then stores each fetched message as type 1.
     * A missing user or a peer id of "0" returns without any request.
     */
    public void getChatMsgList(String to) {
        User u = App.getUser(mContext);
        if (u == null || "0".equals(to)) {
            return;
        }
        String lastId = queryFriendLastMsgId(String.valueOf(u.getId()), String.valueOf(to));
        SWHttpApi.getChatList(new GetChatListCallback(this, String.valueOf(u.getId()), to, false),
                u.getId(), StringUtil.toLong(to, 0L), lastId, 100, 1);
    }

    /**
     * Group variant: reads the newest msg_id from the group table, passes sign through, and keeps
     * the server's message types.
     */
    public void getGroupChatMsgList(String to, String sign) {
        User u = App.getUser(mContext);
        if (u == null || "0".equals(to)) {
            return;
        }
        String lastId = queryGrogpChatLastMsgId(String.valueOf(u.getId()), String.valueOf(to));
        SWHttpApi.getGroupChatList(new GetChatListCallback(this, String.valueOf(u.getId()), to, true),
                u.getId(), StringUtil.toLong(to, 0L), lastId, 100, 1, sign);
    }

    /**
     * Same as getChatMsgList but through getChatList2 with no page size, and fetched types are
     * kept rather than forced to 1.
     */
    public void getChatMsgList2(String to) {
        User u = App.getUser(mContext);
        if (u == null || "0".equals(to)) {
            return;
        }
        String lastId = queryFriendLastMsgId(String.valueOf(u.getId()), String.valueOf(to));
        SWHttpApi.getChatList2(new GetChatListCallback(this, String.valueOf(u.getId()), to, true),
                u.getId(), StringUtil.toLong(to, 0L), lastId);
    }

    /**
     * Counts rows in state 3, the state updateInMessageById writes when an incoming file of a type
     * other than 6 gets a local path.
     */
    public long countUnreadMsg(String user, String friend) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, user, friend);
        Cursor cursor = chatDb.query(new String[]{"msg_id"}, "state=?",
                new String[]{"3"}, null, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Returns the msg_id of the row with the latest time, or "" when the table is empty or that
     * row has no msg_id. Outgoing rows get a msg_id only after a successful send. So if the newest
     * row is an unsent outgoing message, the result is "" even when older rows have ids.
     */
    private String queryFriendLastMsgId(String user, String friend) {
        String lastId = "";

        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, user, friend);
        // The limit is folded into the orderBy text; only the first of the up to two rows is read.
        Cursor cursor = chatDb.query(new String[]{"msg_id"}, null, null,
                "time DESC limit 2", null);
        if (cursor.moveToNext()) {
            lastId = cursor.getString(cursor.getColumnIndex("msg_id"));
        }

        cursor.close();
        if (lastId == null) {
            return "";
        }

        return lastId;
    }

    /**
     * Same as queryFriendLastMsgId, against the group table for the conversation.
     */
    private String queryGrogpChatLastMsgId(String user, String friend) {
        String lastId = "";

        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, user, friend);
        Cursor cursor = chatDb.query(new String[]{"msg_id"}, null, null,
                "time DESC limit 2", null);
        if (cursor.moveToNext()) {
            lastId = cursor.getString(cursor.getColumnIndex("msg_id"));
        }
        cursor.close();

        if (lastId == null) {
            return "";
        }

        return lastId;
    }

    /**
     * Either starts a background download of the message file, or, when a stored path with an
     * existing file is found, writes that path and the clip length straight into the row. A
     * message just inserted by GetChatListCallback has no path yet, so it takes the download
     * branch.
     */
    public void download(ChatMsgBean msgBean, int downloadType) {
        if (msgBean == null || TextUtils.isEmpty(msgBean.getUrl())) {
            return;
        }
        boolean group = downloadType == IS_GROUP_CHAT_DOWNLOAD;
        HashMap<String, DownloadTask> tasks = group ? mGroupChatTaskMap : mTaskMap;
        String path = group ? checkGroupChatFileExists(msgBean) : checkFileExists(msgBean);
        if (StringUtil.isEmpty(path)) {
            DownloadTask task = tasks.get(msgBean.getUrl());

            if (task == null) {
                // The map entry stays until removeDownloadTask or removeDownloadGroupChatTask
                // drops that URL; until then repeat calls for the URL are ignored.
                task = new DownloadTask(msgBean, mHandler, sManager, downloadType);
                mExecutor.submit(task);
                tasks.put(msgBean.getUrl(), task);
            }
        } else {
            long ms = 0;
            try {
                // Read from the AMR file in ms and used only for group rows; on IOException it
                // stays 0 and the row is still updated.
                ms = AmrRecorder.getAmrDuration(new File(path));
            } catch (IOException e) {
                e.printStackTrace();
            }

            msgBean.setPath(path);
            // As DownloadTask: the group's rows take the length in ms.
            msgBean.setLength(group ? (int) ms : Utility.getFileDuration(path));
            // Both update methods fire the matching listener's arrival callback after writing.
            if (group) {
                updateInGroupChatMessageById(msgBean);
            } else {
                updateInMessageById(msgBean);
            }
        }
    }

    /**
     * Looks up the stored path by msg_id and returns it only if the file still exists on disk. A
     * missing table, missing row, empty path or deleted file all yield null, which sends download
     * to a fresh download.
     */
    private String checkFileExists(ChatMsgBean bean) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (chatDb == null) {
            return null;
        }

        String path = "";
        Cursor cursor;
        cursor = chatDb.query(new String[]{"_id", "path"},
                "msg_id = ?",
                new String[]{bean.getMessageId()}, null, null);
        if (cursor != null && cursor.moveToNext()) {
            path = cursor.getString(cursor.getColumnIndex("path"));
        }
        if (cursor != null) {
            cursor.close();
        }

        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                return path;
            }
        }

        return null;
    }

    /**
     * Group-table twin of checkFileExists.
     */
    private String checkGroupChatFileExists(ChatMsgBean bean) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (chatDb == null) {
            return null;
        }

        String path = "";
        Cursor cursor;
        cursor = chatDb.query(new String[]{"_id", "path"},
                "msg_id = ?",
                new String[]{bean.getMessageId()}, null, null);
        if (cursor != null && cursor.moveToNext()) {
            path = cursor.getString(cursor.getColumnIndex("path"));
        }
        if (cursor != null) {
            cursor.close();
        }

        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                return path;
            }
        }

        return null;
    }

    /**
     * Sends a recorded clip. Unless txMessage is set, the outgoing row is first inserted with
     * state 4; the listener is then told a send began. The file is uploaded under a generated
     * object name; on success the returned URL replaces msg and the message goes to the server. On
     * upload failure the row, found by local path, is set to state 6 with no server call.
     */
    public void uploadAmr(final ChatMsgBean bean, final boolean isChat2, boolean txMessage) {
        if (!txMessage) {
            saveOutMessageToDb(bean);
        }
        if (null != sml) {
            sml.onSendMessage();
        }
        String path = bean.getPath();
        // Example: "/data/rec_1.amr" gives "amr". With no dot, lastIndexOf returns -1 and the
        // whole path is taken.
        String exName = path.substring(path.lastIndexOf(".") + 1);
        if (StringUtil.isEmpty(exName)) {
            exName = ".amr";
        }
        long recordTime = System.currentTimeMillis();
        // Object names take the form im/<year and month>/<day>/<random UUID>.<ext>; the UUID keeps
        // two clips from the same day apart.
        String name = String.format("im/%s/%s/%s.%s", Utility.long2DateString(recordTime, "yyyyMM"),
                Utility.long2DateString(recordTime, "dd"),
                UUID.randomUUID(), exName);
        LogUtils.e("MinioClientApi == " + name);
        FileApi.uploadFileAsync(name, path, new FileApi.UploadCallback() {
            @Override
            public void onFailure(Exception e, Object tag) {
                LogUtils.e("发送语聊文件失败回调:" + e + Thread.currentThread());
                bean.setState(6);
                //本地存储到数据库
                updateOutMessageByPath(bean);
            }

            @Override
            public void onSuccess(String url, Object tag) {
                LogUtils.d("发送语聊文件成功回调:" + url);
                // msg now holds the remote URL, which the server send carries; the local row is
                // still found by path.
                bean.setMsg(url);
                if (isChat2) {
                    // isChat2 picks the endpoint and is handed to the callback; either way the
                    // callback updates type 1 rows through updateOutMessageByPath.
                    SWHttpApi.sendChatMsg2(new SendChatMsgCallback(sManager, bean, true), bean);
                } else {
                    SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, bean, false), bean);
                }
            }
        }, path);
    }

    /** As uploadAmr, into the family group sign: the clip is uploaded, then sent to the group. */
    public void uploadGroupChatAmr(final ChatMsgBean bean, boolean isChat2, boolean txMessage, final String sign) {
        if (!txMessage) {
            saveOutGrouChatMessageToDb(bean);
        }
        if (null != mGroupChatMessageListener) {
            mGroupChatMessageListener.onSendGroupMessage();
        }
        String path = bean.getPath();
        long recordTime = System.currentTimeMillis();
        // Unlike uploadAmr there is no fallback extension; the text after the last dot is used as
        // is.
        String name = String.format("im/%s/%s/%s.%s", Utility.long2DateString(recordTime, "yyyyMM"),
                Utility.long2DateString(recordTime, "dd"), UUID.randomUUID(), path.substring(path.lastIndexOf(".") + 1));
        FileApi.uploadFileAsync(name, path, new FileApi.UploadCallback() {
            @Override
            public void onFailure(Exception e, Object tag) {
                bean.setState(6);
                updateOutGroupChatMessageByPath(bean);
            }

            @Override
            public void onSuccess(String url, Object tag) {
                bean.setMsg(url);
                // Whether the group row gets updated depends on the tag and API value reported
                // back to SendChatMsgCallback.
                SWHttpApi.sendGroupChatMsg(new SendChatMsgCallback(sManager, bean, false), bean, sign);
            }
        }, path);
    }

    /** As uploadExpre, into the family group sign. */
    public void uploadGroupChatExpre(final ChatMsgBean bean, boolean isChat2, boolean txMessage, String sign) {
        if (!txMessage) {
            saveOutGrouChatMessageToDb(bean);
        }
        if (null != mGroupChatMessageListener) {
            mGroupChatMessageListener.onSendGroupMessage();
        }
        // No upload: the bean goes to the server as it is, and its row is later found by time and
        // msg text.
        SWHttpApi.sendGroupChatMsg(new SendChatMsgCallback(sManager, bean, false), bean, sign);
    }

    /**
     * Sends a message that needs no upload; otherwise it follows uploadAmr. Its row is later found
     * by time and msg, so the bean's time and msg must still match what was inserted.
     */
    public void uploadExpre(final ChatMsgBean bean, final boolean isChat2, boolean txMessage) {
        if (!txMessage) {
            saveOutMessageToDb(bean);
        }
        if (null != sml) {
            sml.onSendMessage();
        }
        if (isChat2) {
            SWHttpApi.sendChatMsg2(new SendChatMsgCallback(sManager, bean, true), bean);
        } else {
            SWHttpApi.sendChatMsg(new SendChatMsgCallback(sManager, bean, false), bean);
        }
    }

    /**
     * Inserts the outgoing row with direction 1, state 4 and no msg_id; the server id is written
     * only when a send succeeds. Later updates find this row by path or by time and msg, so those
     * values must not change in between. Returns false only when no table wrapper is available.
     */
    private boolean saveOutMessageToDb(ChatMsgBean bean) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (chatDb == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("direction", 1);
        cv.put("time", bean.getMsgTime());
        cv.put("path", bean.getPath());
        cv.put("length", bean.getLength());
        cv.put("type", bean.getMsgType());
        cv.put("msg", bean.getMsg());
        cv.put("state", 4);
        chatDb.insert(cv);

        return true;
    }

    /**
     * Group-table twin of saveOutMessageToDb.
     */
    private boolean saveOutGrouChatMessageToDb(ChatMsgBean bean) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (chatDb == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("direction", 1);
        cv.put("time", bean.getMsgTime());
        cv.put("path", bean.getPath());
        cv.put("length", bean.getLength());
        cv.put("type", bean.getMsgType());
        cv.put("msg", bean.getMsg());
        cv.put("state", 4);
        chatDb.insert(cv);

        return true;
    }

    /**
     * The msg_id overload; its long twin matches the local _id key instead. The pair
     * (interlocutor, userId) picks the conversation table.
     */
    public void updateMessageStateById(String interlocutor, String userId, String messageId, int state) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, interlocutor, userId);
        if (chatDb == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        chatDb.update(cv, "msg_id = ?", new String[]{messageId});
    }

    public void updateMessageStateById(String interlocutor, String userId, long _id, int state) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, interlocutor, userId);
        if (chatDb == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        chatDb.update(cv, "_id = ?", new String[]{_id + ""});
    }

    /**
     * Group-table versions of the two state updates above.
     */
    public void updateGroupChatMessageStateById(String interlocutor, String userId, String messageId, int state) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, interlocutor, userId);
        if (chatDb == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        chatDb.update(cv, "msg_id = ?", new String[]{messageId});
    }

    public void updateGroupChatMessageStateById(String interlocutor, String userId, long _id, int state) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, interlocutor, userId);
        if (chatDb == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        chatDb.update(cv, "_id = ?", new String[]{_id + ""});
    }

    /**
     * Drops the whole conversation table rather than deleting its rows.
     */
    public void clearMessage(String interlocutor, String userId) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, interlocutor, userId);
        if (chatDb == null) {
            return;
        }

        chatDb.dropTable();
    }

    public void clearGrouoChatMessage(String interlocutor, String userId) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, interlocutor, userId);
        if (chatDb == null) {
            return;
        }

        chatDb.dropTable();
    }

    /**
     * Inserts a fetched message as an incoming row (direction 0) with its server msg_id. Types 1,
     * 3 and 6 start in state 0, because GetChatListCallback hands them to download, which later
     * moves them to 1, 2 or 3. All other types are stored directly in state 2.
     */
    private boolean saveInMessageToDb(ChatMsgBean msgBean) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return false;
        }
        ChatMsgBean.MessageDetail messageDetail = null;
        // For these four types msg holds JSON, which is parsed into the detail columns; if parsing
        // yields null, those columns are left out.
        if (msgBean.getMsgType() == 4 || msgBean.getMsgType() == 8 || msgBean.getMsgType() == 10 || msgBean.getMsgType() == 20) {
            messageDetail = JsonUtil.toBean(msgBean.getMsg(),
                    ChatMsgBean.MessageDetail.class);
        }

        ContentValues cv = new ContentValues();
        cv.put("msg_id", msgBean.getMessageId());
        cv.put("direction", 0);
        cv.put("time", msgBean.getMsgTime());

        cv.put("msg", msgBean.getMsg());
        cv.put("type", msgBean.getMsgType());
        cv.put("url", msgBean.getUrl());

        if (messageDetail != null) {
            cv.put("latitude", messageDetail.getLatitude());
            cv.put("longitude", messageDetail.getLongitude());
            cv.put("reportTime", messageDetail.getReportTime());
            cv.put("address", messageDetail.getAddress());
            cv.put("title", messageDetail.getTitle());
            cv.put("content", messageDetail.getContent());
            // target is stored as 1 or 0 because the row takes an integer there.
            if (messageDetail.isTarget()) {
                cv.put("target", 1);
            } else {
                cv.put("target", 0);
            }
            cv.put("contentUrl", messageDetail.getUrl());
        }
        if(msgBean.getMsgType() == 1
                ||msgBean.getMsgType() == 3
                ||msgBean.getMsgType() == 6){
            cv.put("state", 0);
        }else{
            cv.put("state", 2);
        }

        chatDb.insert(cv);

        LogUtils.e("接收到的文件存入数据库++msgId=" + msgBean.getMessageId());
        return true;
    }

    /**
     * Group-table twin of saveInMessageToDb, parsing with GroupChatMsgBean.MessageDetail.
     */
    private boolean saveGrouoChatMessageToDb(ChatMsgBean msgBean) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return false;
        }
        GroupChatMsgBean.MessageDetail messageDetail = null;
        if (msgBean.getMsgType() == 4 || msgBean.getMsgType() == 8 || msgBean.getMsgType() == 10 || msgBean.getMsgType() == 20) {
            messageDetail = JsonUtil.toBean(msgBean.getMsg(),
                    GroupChatMsgBean.MessageDetail.class);
        }
        ContentValues cv = new ContentValues();
        cv.put("msg_id", msgBean.getMessageId());
        cv.put("direction", 0);
        cv.put("time", msgBean.getMsgTime());

        cv.put("msg", msgBean.getMsg());
        cv.put("type", msgBean.getMsgType());
        cv.put("url", msgBean.getUrl());

        if (messageDetail != null) {
            cv.put("latitude", messageDetail.getLatitude());
            cv.put("longitude", messageDetail.getLongitude());
            cv.put("reportTime", messageDetail.getReportTime());
            cv.put("address", messageDetail.getAddress());
            cv.put("title", messageDetail.getTitle());
            cv.put("content", messageDetail.getContent());
            if (messageDetail.isTarget()) {
                cv.put("target", 1);
            } else {
                cv.put("target", 0);
            }
            cv.put("contentUrl", messageDetail.getUrl());
        }
        if(msgBean.getMsgType() == 1
                ||msgBean.getMsgType() == 3
                ||msgBean.getMsgType() == 6){
            cv.put("state", 0);
        }else{
            cv.put("state", 2);
        }

        chatDb.insert(cv);

        LogUtils.e("接收到的 群聊 文件存入数据库++msgId=" + msgBean.getMessageId());
        return true;
    }

    /**
     * Records a download's outcome in the row with this msg_id. An empty path gives state 1; type
     * 6 with a path gives state 2 plus the path. Any other type gives state 3, which
     * countUnreadMsg counts, plus the path and the length as passed. sml.onGetMessage fires
     * afterwards.
     */
    public void updateInMessageById(ChatMsgBean msgBean) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        if (StringUtil.isEmpty(msgBean.getPath())) {
            cv.put("state", 1);
        } else if (msgBean.getMsgType() == 6) {
            cv.put("state", 2);
            cv.put("path", msgBean.getPath());
        } else {
            cv.put("state", 3);
            cv.put("path", msgBean.getPath());
            cv.put("length", msgBean.getLength());
        }
        chatDb.update(cv, "msg_id = ?", new String[]{msgBean.getMessageId() + ""});
        if (null != sml) {//获得消息发出通知
            sml.onGetMessage();
        }
    }

    public void updateInGroupChatMessageById(ChatMsgBean msgBean) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        if (StringUtil.isEmpty(msgBean.getPath())) {
            cv.put("state", 1);
        } else if (msgBean.getMsgType() == 6) {
            cv.put("state", 2);
            cv.put("path", msgBean.getPath());
        } else {
            cv.put("state", 3);
            cv.put("path", msgBean.getPath());
            // Length arrives in ms and is stored as whole seconds rounded up: 2500 becomes 3, 1000
            // becomes 1, and 0 stays 0. The private-chat version stores length unchanged.
            int len = (int) msgBean.getLength();
            len = (int) Math.ceil(len / 1000.0);
            cv.put("length", len);
        }
        chatDb.update(cv, "msg_id = ?", new String[]{msgBean.getMessageId() + ""});
        if (null != mGroupChatMessageListener) {//获得消息发出通知
            mGroupChatMessageListener.onGetGroupMessage();
        }
    }

    /**
     * Finishes an outgoing voice send, finding the row by local path because it was inserted
     * without a msg_id. State 5 also writes the server msg_id; any other state writes 6.
     * onSendMessageSuccess fires after the update whichever state was written. Beans with no path
     * are ignored.
     */
    public void updateOutMessageByPath(final ChatMsgBean msgBean) {
        if (msgBean == null || StringUtil.isEmpty(msgBean.getPath())) {
            return;
        }

        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        if (msgBean.getState() == 5) {
            cv.put("msg_id", String.valueOf(msgBean.getMessageId()));
            cv.put("state", 5);
            LogUtils.e("发送语音状态更新至数据库");
        } else {
            cv.put("state", 6);
        }

        chatDb.update(cv, "path = ?", new String[]{msgBean.getPath()});
        if (null != sml) {//获得消息发送成功通知
            sml.onSendMessageSuccess();
        }
    }

    /**
     * Group-table twin of updateOutMessageByPath, notifying the group listener.
     */
    public void updateOutGroupChatMessageByPath(final ChatMsgBean msgBean) {
        if (msgBean == null || StringUtil.isEmpty(msgBean.getPath())) {
            return;
        }
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        if (msgBean.getState() == 5) {
            cv.put("msg_id", String.valueOf(msgBean.getMessageId()));
            cv.put("state", 5);
            LogUtils.e("发送群聊语音状态更新至数据库");
        } else {
            cv.put("state", 6);
        }

        chatDb.update(cv, "path = ?", new String[]{msgBean.getPath()});
        if (null != mGroupChatMessageListener) {//获得消息发送成功通知
            mGroupChatMessageListener.onSendGroupMessageSuccess();
        }
    }

    /**
     * Same as updateOutMessageByPath for messages without a file, matching on time and msg text
     * together; every row with that exact pair is updated. A zero time or empty msg returns
     * without touching the table.
     */
    public void updateOutMessageByTimeAndMsg(final ChatMsgBean msgBean) {
        if (msgBean == null || (msgBean.getMsgTime() == 0) || StringUtil.isEmpty(msgBean.getMsg())) {
            return;
        }

        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        if (msgBean.getState() == 5) {
            cv.put("msg_id", String.valueOf(msgBean.getMessageId()));
            cv.put("state", 5);
        } else {
            cv.put("state", 6);
        }

        chatDb.update(cv, "time = ?" + " and " + "msg = ?", new String[]{msgBean.getMsgTime() + "", msgBean.getMsg()});
        if (null != sml) {//获得消息发送成功通知
            sml.onSendMessageSuccess();
        }
    }

    /**
     * Group-table twin of updateOutMessageByTimeAndMsg.
     */
    public void updateOutGroupChatMessageByTimeAndMsg(final ChatMsgBean msgBean) {
        if (msgBean == null || (msgBean.getMsgTime() == 0) || StringUtil.isEmpty(msgBean.getMsg())) {
            return;
        }

        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, msgBean.getFrom(), msgBean.getTo());
        if (chatDb == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        if (msgBean.getState() == 5) {
            cv.put("msg_id", String.valueOf(msgBean.getMessageId()));
            cv.put("state", 5);
        } else {
            cv.put("state", 6);
        }

        chatDb.update(cv, "time = ?" + " and " + "msg = ?", new String[]{msgBean.getMsgTime() + "", msgBean.getMsg()});
        if (null != mGroupChatMessageListener) {//获得消息发送成功通知
            Log.e("群聊", "群聊发送成功回调 ");
            mGroupChatMessageListener.onSendGroupMessageSuccess();
        }
    }

    /**
     * Static, so it relies on the context kept by the first getManager call. The long argument is
     * compared with the time column, so callers pass the message time; true means at least one row
     * was deleted.
     */
    public static boolean deleteMessage(String interlocutor, String userId, long _id) {
        ChatDatabase chatDb = ChatDbFactory.createDbWrapper(mContext, interlocutor, userId);
        int effectRow = 0;
        if (chatDb != null) {
            effectRow = chatDb.delete("time = ?", new String[]{String.valueOf(_id)});
        }

        return effectRow > 0;
    }

    /**
     * Group-table twin of deleteMessage.
     */
    public static boolean deleteGroupChatMessage(String interlocutor, String userId, long _id) {
        ChatDatabase chatDb = ChatDbFactory.createGroupChatDbWrapper(mContext, interlocutor, userId);
        int effectRow = 0;
        if (chatDb != null) {
            effectRow = chatDb.delete("time = ?", new String[]{String.valueOf(_id)});
        }

        return effectRow > 0;
    }

    /**
     * Joins root and a generated name: a downloadType of 6 gives a .jpg suffix and any other value
     * .amr. For example, root "/x/v" gives "/x/v_<generated>.amr".
     */
    static String createFilePath(String root, int downloadType, long time) {
        if (downloadType == 6) {
            return String.format("%s_%s.jpg", root, new AmrRecorder.DefaultAmrNameGenerator().generateName(time));
        } else {
            return String.format("%s_%s.amr", root, new AmrRecorder.DefaultAmrNameGenerator().generateName(time));
        }
    }

    /**
     * Frees the URL so a later download call for it can start a new task.
     */
    void removeDownloadTask(String url) {
        mTaskMap.remove(url);
    }

    void removeDownloadGroupChatTask(String url) {
        mGroupChatTaskMap.remove(url);
    }

    /**
     * onSendMessage fires before a send, onSendMessageSuccess after an outgoing row update
     * whatever its state, and onGetMessage after an incoming row is stored or updated.
     */
    interface SendMessageListener {
        void onSendMessage();//发送消息

        void onSendMessageSuccess();//消息发送成功回调

        void onGetMessage();//获得消息
    }

    interface SendGroupChatMessageListener {
        void onSendGroupMessage();//发送消息

        void onSendGroupMessageSuccess();//消息发送成功回调

        void onGetGroupMessage();//获得消息
    }

    /**
     * Stores one page of fetched history for the conversation user/friend. Each instance handles a
     * single result: manager is cleared at the end, so a repeated call returns at once. A failure
     * is ignored and leaves the tables unchanged.
     */
    class GetChatListCallback extends BaseApi.SampleCallback {

        private AmrManager manager;
        private String user;
        private String friend;
        private boolean keepTypes;

        public GetChatListCallback(AmrManager manager, String user, String friend, boolean keepTypes) {
            this.manager = manager;
            this.user = user;
            this.friend = friend;
            this.keepTypes = keepTypes;
        }

        @Override
        public void onFailure(Exception e, ApiEnum api, Object tag) {

        }

        @Override
        public void onApiResult(boolean success, String message, ApiEnum api,
                                ReturnBean<?> object, Object tag) {
            // The request tag picks the storage: "isGroupChat" selects group tables and downloads,
            // and any other value, null included, selects private ones.
            String isChatOrGroupChat = (String) tag;
            if (manager == null) {
                return;
            }
            if (success) {
                List<ChatMsgBean> list = (List<ChatMsgBean>) object.getObject();
                if (list != null && list.size() > 0) {
                    for (ChatMsgBean msgBean : list) {
                        // Setting from and to to the local pair makes saving and download use this
                        // conversation's table, whatever the server sent in those fields.
                        msgBean.setFrom(user);
                        msgBean.setTo(friend);
                        // When keepTypes is false every fetched message is treated as type 1.
                        if (!keepTypes) {
                            msgBean.setMsgType(1);
                        }
                        int msgType = msgBean.getMsgType();
                        boolean group = "isGroupChat".equals(isChatOrGroupChat);
                        if (group) {
                            manager.saveGrouoChatMessageToDb(msgBean);
                        } else {
                            manager.saveInMessageToDb(msgBean);
                        }
                        // Only these types carry a file; for them the arrival callback comes from
                        // the update after download, or from download's found-file branch, instead
                        // of here.
                        boolean downloadFile = msgType == 1
                                || msgType == 6
                                || msgType == 3;

                        if (downloadFile) {
                            manager.download(msgBean, group ? IS_GROUP_CHAT_DOWNLOAD : IS_CHAT_DOWNLOAD);
                        } else if (group) {
                            if (null != mGroupChatMessageListener) {
                                mGroupChatMessageListener.onGetGroupMessage();
                            }
                        } else {
                            if (null != sml) {
                                sml.onGetMessage();
                            }
                        }
                    }
                }
            }

            if (manager != null) {
                manager = null;
            }
        }

    }

    /**
     * Applies the server's answer to a send: copies the returned msgId into the bean, sets state 5
     * on success or 6 otherwise, and updates the matching row. Type 1 rows are matched by path and
     * types 0, 2, 5 and 7 by time and msg; other types leave the row untouched.
     */
    class SendChatMsgCallback extends BaseApi.SampleCallback {

        private AmrManager manager;
        private ChatMsgBean msgBean;
        private boolean isChat2;

        public SendChatMsgCallback(AmrManager manager, ChatMsgBean bean, boolean isChat2) {
            this.manager = manager;
            this.msgBean = bean;
            this.isChat2 = isChat2;
        }

        @Override
        public void onFailure(Exception e, ApiEnum api, Object tag) {
        }

        @Override
        public void onApiResult(boolean success, String message, ApiEnum api,
                                ReturnBean<?> object, Object tag) {
            // Returning here comes before any state change, so the row stays in state 4.
            if (manager == null || object == null) {
                return;
            }
            String isChatOrGroup = (String) tag;
            LogUtils.e("处理表情语音数据   isChatOrGroupChat = " + isChatOrGroup);
            AmrManager manager = this.manager;

            ChatMsgBean resultBean = (ChatMsgBean) object.getObject();
            // A null result keeps the bean's existing message id.
            if (resultBean != null) {
                msgBean.setMessageId(resultBean.getMsgId());
            }
            switch (api) {
                case SEND_CHAT_MSG2:
                case SEND_CHAT_MSG:
                    if (success) {
                        msgBean.setState(5);
                    } else {
                        msgBean.setState(6);
                    }
                    // The tag "sendGroupChatMessage" routes to the group tables; any other tag
                    // uses the private ones.
                    boolean group = "sendGroupChatMessage".equals(isChatOrGroup);
                    if (msgBean.getMsgType() == 1 && group) {
                        manager.updateOutGroupChatMessageByPath(msgBean);
                    } else if (msgBean.getMsgType() == 1) {//语音
                        LogUtils.e("处理单聊语音数据");
                        manager.updateOutMessageByPath(msgBean);
                    } else if ((msgBean.getMsgType() == 2 || msgBean.getMsgType() == 5 || msgBean.getMsgType() == 7 || msgBean.getMsgType() == 0) && group) {
                        manager.updateOutGroupChatMessageByTimeAndMsg(msgBean);
                    } else if (msgBean.getMsgType() == 2 || msgBean.getMsgType() == 5 || msgBean.getMsgType() == 7 || msgBean.getMsgType() == 0) {
                        manager.updateOutMessageByTimeAndMsg(msgBean);
                    }
                    // Cleared so a repeated result for this callback is ignored.
                    if (this.manager != null) {
                        this.manager = null;
                    }
                    break;
                // On success, stores the token in the static field and in Hawk. On failure, the
                // bean's row in the private table, found by path, is marked 6. manager is not
                // cleared in this case.
                case GET_QINIU_TOKEN:
                    if (success) {
                        token = (String) object.getObject();
                        Hawk.put("uptoken", token);
                    } else {
                        msgBean.setState(6);
                        manager.updateOutMessageByPath(msgBean);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
