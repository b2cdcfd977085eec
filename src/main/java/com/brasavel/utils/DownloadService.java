/*
 * Downloads an APK from the URL passed in the start intent, shows its progress in a notification,
 * and offers the file for install only when its signing certificates match those of the running
 * app. onStartCommand starts a worker thread and then builds the notification. The thread streams
 * the file to disk and posts DOWNLOAD, DOWNLOAD_FINISH or DOWNLOAD_FAILED messages to mHandler.
 * mHandler runs on the main thread and updates the notification, App.isDownload and the install
 * step. The thread and the handler share the progress and mSavePath fields.
 */
package com.brasavel.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class DownloadService extends Service{
	
	
	/**
	 * Checked after every chunk is written; when true, the copy loop stops without posting
	 * DOWNLOAD_FINISH.
	 */
	private boolean cancelUpdate;
	/**
	 * Whole percent, written by the worker thread after each chunk and read by mHandler on the
	 * main thread.
	 */
	private int progress;
    /**
     * The same id is passed to notify and cancel, so cancelling removes the exact notification
     * that progress updates post.
     */
    public static final int down_notification_id = 10;
	private String downloadUrl;
	NotificationManager nm;
	Notification notification;

	public DownloadService(){
		cancelUpdate = false;
	}
	
	/** 是否下载 */
	private static final int DOWNLOAD = 1;
	/** 是否下载完成 */
	private static final int DOWNLOAD_FINISH = 2;
	/** The download failed: the connection or the save folder. */
	private static final int DOWNLOAD_FAILED = 3;
	// 用于保存APK的路径
    private String mSavePath;
	private String apkName=  "Capsule.apk";
    
	@Override
	public void onCreate(){
		mSavePath = getDownloadDir(DownloadService.this);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips the download; otherwise the extras must hold "downloadUrl", because
		// the result of getExtras() is used without a null check.
		if (intent!=null){
			Bundle extras = intent.getExtras();
			downloadUrl = extras.getString("downloadUrl");
			downloadApk();
			// The thread starts before the notification exists, but mHandler runs on this same
			// main thread, so no message is handled until this method returns and initNotification
			// has set nm and notification.
			initNotification();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	 /** 
     * 开线程下载
     */
    private void downloadApk() {
        new downloadApkThread().start();
    }
    
	/**
	 * 下载apk的线程
	 */
    private class downloadApkThread extends Thread {

        @Override
        public void run() {

            // If external storage is not mounted, nothing is downloaded and no message is posted,
            // so the notification never appears and App.isDownload keeps its value.
            try {
                // 判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {

                	mSavePath = getDownloadDir(DownloadService.this);
                    URL url = new URL(downloadUrl);

                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    // getContentLength returns -1 when the server sends no length; the value
                    // becomes the divisor for progress below.
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();

                    // 创建输入流
                    InputStream is = conn.getInputStream();
                    File file = new File(mSavePath);

                    if (!file.exists()) {
                        // 如果指定文件夹不存在，创建文件夹
                        file.mkdirs();
                    }
                    // 如果APK文件不存在，创建文件
                    File apkFile = new File(mSavePath, apkName);
                    if (!apkFile.exists()) {
                        apkFile.createNewFile();
                    }
                    // Without append mode, FileOutputStream truncates any APK left by an earlier
                    // download, so the file holds only this download's bytes.
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    int count = 0;
                    // 缓存
                    byte buf[] = new byte[1024];
                    // 写入到文件中
                    int numread = 0;
                    try {
                        do {
                            numread = is.read(buf);
                            // Example: with length 1,024,000, after 500 full reads count is
                            // 512,000, so progress is (512000 / 1024000) * 100 = 50. A DOWNLOAD
                            // message is posted for every 1 KB chunk, not only when the percent
                            // changes.
                            count += numread;
                            // 记录下载进度
                            progress = (int) (((float) count / length) * 100);
                            // 更新进度
                            mHandler.sendEmptyMessage(DOWNLOAD);
                            // read returns -1 at end of stream, and that is taken as completion.
                            if (numread <= 0) {
                                // 下载完成
                                mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                break;
                            }
                            fos.write(buf, 0, numread);
                        } while (!cancelUpdate);// 取消就停止下载.
                    } finally {
                        // The file is closed even when read or write throws; the IOException then
                        // reaches the catch blocks below.
                        fos.close();
                    }
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Both failure kinds post DOWNLOAD_FAILED, so the handler removes the notification
                // and clears App.isDownload.
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
        }
    };

    /**
     * Returns a directory path ending in "/Capsule/Download/" under external storage; the cache
     * directory is used only when the external storage call throws.
     */
    public static String getDownloadDir(Context context) {
    	String savePath = "";
    	try {
    		savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Capsule/Download/";
		} catch (Exception e) {
			savePath = context.getCacheDir().getAbsolutePath() + "/Capsule/Download/";
		}
        return savePath;
    }    
    /**
     * Prepares the notification at 0% with a progress bar whose maximum is 100; it is shown only
     * when showNotification runs for the first even percent, and tapping it opens MainTabActivity.
     */
    private void initNotification() {
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // "软件更新中"后面显示的是软件名称
        notification = new Notification(R.drawable.logo,
                getString(R.string.soft_updating), System.currentTimeMillis());
        
        notification.contentView = new RemoteViews(getPackageName(),
                R.layout.download_newversion_view);
        notification.contentView.setProgressBar(R.id.pb_download, 100, 0, false);
        notification.contentView.setTextViewText(R.id.tv_loadprogress, "0%");
        
        // 点击跳转的界面，可以根据需求自定义
        Intent intent = new Intent(this, MainTabActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        notification.contentIntent = pi;
	}
	
    /**
     * 安装APK
     */
    private void installApk() {
        File apkFile = new File(mSavePath, apkName);
        if (!apkFile.exists()) {
            return;
        }
        // A file whose signatures differ from the installed app's is deleted and never offered for
        // install.
        if (!hasSameSignatures(apkFile)) {
            apkFile.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                "application/vnd.android.package-archive");
        
        startActivity(intent);
    }

    /**
     * Returns true only when both signature arrays are present and Arrays.equals finds them equal
     * element by element, in the same order. An unreadable archive, an empty signature list, or a
     * failed lookup of the app's own package gives false.
     */
    private boolean hasSameSignatures(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through start requests.
		return null;
	}

	
	/**
	 * Created while the service is constructed on the main thread, so handleMessage runs there and
	 * can update the notification and start activities.
	 */
	private Handler mHandler = new Handler(){
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case DOWNLOAD:
	        	App.isDownload = true;
	            // 设置进度条
	        	if (progress%2==0){
		        	notification.contentView = new RemoteViews(getPackageName(),
		                    R.layout.download_newversion_view);
		            notification.contentView.setProgressBar(R.id.pb_download, 100, progress, false); 
		            notification.contentView.setTextViewText(R.id.tv_loadprogress, progress+"%");
		            showNotification();
	        	}
	            break;
	        case DOWNLOAD_FINISH:
	        	// The notification is removed before the install screen opens or the failure toast
	        	// appears.
	        	cancleNotification();
	        	App.isDownload = false;
	            // 安装文件
	            installApk();
	            break;
	        case DOWNLOAD_FAILED:
	        	cancleNotification();
	        	App.isDownload = false;
	        	ToastUtil.show(DownloadService.this, R.string.failed);
	        	break;
	        default:
	            break;
	        }
	    };
	};
	
	public void showNotification() {
        if (nm != null) {
            nm.notify(DownloadService.down_notification_id, notification);
        }
    }

    public void cancleNotification() {
        if(nm != null) {
            nm.cancel(DownloadService.down_notification_id);
        }
    }
}
