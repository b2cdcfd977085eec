/*
 * Downloads one voice message's file from the URL in its message bean and saves it into a folder
 * for that conversation. It then writes the saved path and the duration back onto the same bean.
 * The work runs on whatever thread executes run(). The database update is posted to the given
 * Handler, so it runs on that handler's thread. Last, it asks the manager to drop its task entry
 * for that URL. A flag value of 2 sends the folder choice, the update call and the task removal
 * down the group path. Any other value takes the one-to-one path.
 */
package com.brasavel.capsule.ui.chat;

import android.os.Handler;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.GroupChatMsgBean;
import com.brasavel.utils.Utility;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载消息任务
 */

public class DownloadTask implements Runnable {
    private Handler handler;
    private AmrManager manager;
    private ChatMsgBean msgBean;
    private GroupChatMsgBean mGroupChatMsgBean;
    private String filePath;
    /**
     * Duration read back from the saved file; if reading it throws, this keeps its earlier value,
     * which is 0 for a new task.
     */
    private int length;

    /**
     * Only 2 selects the group paths in run(), postResult() and removeTask(); both constructors
     * overwrite the -1 default.
     */
    private int isChatOrGroupChatFlag = -1;

    public DownloadTask(ChatMsgBean msgBean, Handler handler, AmrManager manager, int mFlag) {
        this.msgBean = msgBean;
        this.handler = handler;
        this.manager = manager;
        this.isChatOrGroupChatFlag = mFlag;
    }

    public DownloadTask(GroupChatMsgBean msgBean, Handler handler, AmrManager manager, int mFlag) {
        // GroupChatMsgBean can be stored in the ChatMsgBean field, so everything below works
        // through msgBean whichever constructor was used.
        this.msgBean = msgBean;
        this.mGroupChatMsgBean = msgBean;
        this.handler = handler;
        this.manager = manager;
        this.isChatOrGroupChatFlag = mFlag;
    }

    /**
     * 下载amr文件
     *
     * @param fileURL   file URL
     * @param directory directory
     * @param fileName  fileName
     * @return File路径，失败返回null
     */
    private String loadVoiceFile(String fileURL, String directory, String fileName) {
        File dir = new File(directory);
        // A missing folder is created; the result of mkdirs is not checked, so a failure shows up
        // later as an exception from createNewFile or the stream.
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (dir.exists() && dir.isFile()) {
            dir.delete();
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        try {
            // createNewFile returns false if the file already exists; the FileOutputStream below
            // then truncates and rewrites it.
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("下载语聊文件，创建文件的时候报错：" + e);
            return null;
        }

        InputStream is = null;
        OutputStream os = null;

        try {
            URL url = new URL(fileURL);
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();
            os = new FileOutputStream(file);
            byte[] temp = new byte[1024];// 每次存1K
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of stream; each write uses len
            // because the last chunk is usually shorter than the buffer.
            while ((len = is.read(temp)) != -1) {// 将内容取出，并将内容保存到文件中
                os.write(temp, 0, len);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("下载语聊文件，写入文件的时候报错：" + e);
            return null;
        } finally {
            // Both streams are closed on success and on failure; either may still be null if the
            // connection or file open threw.
            closeSilent(is);
            closeSilent(os);
        }
    }

    /**
     * 关闭IO流
     *
     * @param closeable closeable
     */
    private void closeSilent(Closeable closeable) {
        // Null is skipped, and a failing close is only printed, so closing one stream can't stop
        // the other from being closed.
        if (closeable != null)
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void run() {
        // The name comes from sender, message type and message time, so the same message always
        // maps to the same file name.
        String fileName = AmrManager.createFilePath(msgBean.getFrom(),
                msgBean.getMsgType(), msgBean.getMsgTime());
        boolean group = isChatOrGroupChatFlag == 2;
        // Group messages get a folder from the group helper, and other messages get one from the
        // one-to-one helper; both are keyed by the from and to ids.
        String dir = group ? ChatDbFactory.getGroupGenerateFilePath(msgBean.getFrom(), msgBean.getTo())
                : ChatDbFactory.generateFilePath(msgBean.getFrom(), msgBean.getTo());
        LogUtils.e("fileName:" + fileName + ",dir:" + dir + ",url:" + msgBean.getUrl());
        // 下载文件，成功返回存储路径，否则null
        filePath = loadVoiceFile(msgBean.getUrl(), dir, fileName);

        // 更新path
        msgBean.setPath(filePath);
        LogUtils.e("filePath:" + filePath);
        // On a failed download the null path is still stored on the bean and posted, so the row is
        // updated either way; only the length is left unchanged.
        if (filePath != null) {
            try {
                // The duration is read as a long and cast to int.
                length = (int) AmrRecorder.getAmrDuration(new File(filePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The group's rows take the length in ms and keep whole seconds of it.
            msgBean.setLength(group ? length : Utility.getFileDuration(filePath));
        }

        // 回调消息改变，更新消息列表UI状态
        postResult();

        // 清除任务
        removeTask();
    }

    /**
     * 回调消息改变，更新消息列表UI状态
     */
    private void postResult() {
        // The manager is copied to a local because removeTask() nulls the field right after
        // posting, possibly before the posted runnable runs.
        final AmrManager locaManager = this.manager;
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.e("文件下载完成，更新数据库状态");

                // With no manager the posted runnable does nothing; otherwise the group or
                // one-to-one row is updated with the same bean.
                if (locaManager != null && isChatOrGroupChatFlag == 2) {
                    locaManager.updateInGroupChatMessageById(msgBean);
                } else if (locaManager != null) {
                    locaManager.updateInMessageById(msgBean);
                }
            }
        });
    }

    /**
     * 下载完成之后，清理任务列表
     */
    private void removeTask() {
        // Task entries are keyed by the message URL, so the same URL and flag must be used here as
        // when the task was registered.
        if (manager != null && isChatOrGroupChatFlag == 2) {
            manager.removeDownloadGroupChatTask(msgBean.getUrl());
        } else if (manager != null) {
            manager.removeDownloadTask(msgBean.getUrl());
        }

        // 回收资源
        handler = null;
        // With handler and manager now null, a second call to run() would fail at handler.post, so
        // each task runs only once; postResult() must stay before this method.
        manager = null;
    }
}
