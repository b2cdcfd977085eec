/*
 * Runs a one-to-one video call with the device of a holder looked up by id, driving an Agora
 * RtcEngine through the MediaManager singleton and a signaling session through the SignalManager
 * singleton. The call goes through a chain of asynchronous steps: signaling login, a server
 * request through SWHttpApi, joining the signaling channel as creator, joining the media channel
 * of the same name, and inviting the peer. Each step's result arrives in onSignalEvent,
 * onMediaEvent or onApiResult, and that handler starts the next step. The channel name and the
 * flags isAnswer, isFinish and isTimeEnd are shared across these callbacks. Many paths end in
 * exitActivity, which releases the channels and finishes the screen.
 */
package com.brasavel.capsule.ui.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reacts to three callback sources: button clicks, media events and signaling events. Retry
 * counters and flags are plain fields because every callback body is moved onto the UI thread
 * before it touches them.
 */
@SuppressWarnings("ConstantConditions")
public class AgoraVideoActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback, SignalManager.SignalCallback{

    /**
     * Used by log(), which writes every message at error level.
     */
    private String TAG = AgoraVideoActivity.class.getSimpleName();
    /**
     * Used as both the duration and the interval of ExitCountDown, so that timer finishes 100 ms
     * after it starts.
     */
    private static final int countDownTime = 100;

    private Context mContext;
    private User user;
    private HolderBean holder;
    private RtcEngine rtcEngine;

    private String account;
    private String channel;
    private String peer;
    /**
     * Stays -1 until media event 2 reports the uid of the first decoded remote stream.
     */
    private int peerUid = -1;
    /**
     * Hard cap on a connected call. It is started only by media event 4, and its onFinish uploads
     * the record or exits.
     */
    private CountDownTimer mTimer;
    //当前通话时间
    private String callTime;
    /**
     * Drives the on-screen countdown once per second after the call connects. It is cancelled in
     * onDestroy.
     */
    private Timer mDowntimer; //通话时间定时器
    //定时时长
    private int timeCount = 180;
    private static final long MaxCallTime = 3 * 60 * 1000;
    private static final int tickTime = 100;
    /**
     * sTimeStamp is set when the call connects and eTimeStamp when the record is uploaded. Both go
     * to the server as the call's start and end.
     */
    private long sTimeStamp = 0;
    private long eTimeStamp = 0;

    /**
     * isAnswer is set by media event 4 and decides between uploading a record and a plain exit.
     * isFinish and isTimeEnd let the record upload response and ExitCountDown wait for each other,
     * so the screen exits only after both have happened.
     */
    private boolean isAnswer = false;
    private boolean isInvite = false;
    private boolean isFinish = false;
    private boolean isTimeEnd = false;
    private boolean isLogOn = false;
    /**
     * Read from the "TYPE" extra, defaulting to 0. Type 0 shows the local preview at once, sends
     * the server request when already logged in, and uploads records with type 2. Any other value
     * uploads with type 3.
     */
    private int mConversationType = 0;

    private SurfaceView remoteView;
    private SurfaceView localView;

    @ViewInject(R.id.remote_view)
    private FrameLayout remoteLayout;
    @ViewInject(R.id.local_view)
    private FrameLayout localLayout;
    @ViewInject(R.id.video_user_name)
    private TextView babyName;
    @ViewInject(R.id.video_time)
    private TextView time;
    @ViewInject(R.id.video_dial_dot)
    private TextView dot;
    @ViewInject(R.id.video_end_call)
    private ImageView endBtn;
    @ViewInject(R.id.log_text)
    private TextView logText;

    /**
     * Delays in milliseconds: the dot animation step, the pause before exiting after a message,
     * and the wait before joining a channel. A third of JOIN_DELAY, 1000 ms, is the wait before
     * each join retry.
     */
    private static final int ANIM_DELAY = 500;

    private static final int EXIT_DELAY = 2000;

    private static final int JOIN_DELAY = 3000;

    /**
     * Server result codes compared with ReturnBean.getCode() in onApiResult when a video request
     * fails.
     */
    private static final String OFFLINE = "40406";

    private static final String CLASS_MODE = "40405";

    private static final String ALERT = "40107";

    //服务
    private SignalManager signalManager;
    private MediaManager mediaManager;

    private ExitCountDown countDownTimer;

    private HeadSetReceiver receiver;
    /**
     * Registered for ACTION_SHUTDOWN at the end of onCreate and unregistered in onDestroy. It ends
     * the call when the device shuts down.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            exitActivity();
        }
    };

    /**
     * Order matters here. Views are injected before babyName is used. initVideoData fills account
     * and channel before login needs them. Both listeners are registered before login, so its
     * result reaches onSignalEvent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_video_call_outgoing);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ViewUtils.inject(this);
        mContext = this;
        App.setIsVideoing(true);
        user = App.getUser(this);
        // A missing "holderId" extra looks up id 0. If no holder is found, only the name label is
        // cleared here.
        holder = DBAdapter.getHolderById(this, getIntent().getLongExtra("holderId", 0));
        mConversationType = getIntent().getIntExtra("TYPE", 0);

        if(holder != null) {
            babyName.setText(holder.getHolderName());
        } else {
            babyName.setText("");
        }

        //是否在界面上显示Log
        setLog(false);

        //计时器
        mTimer = new CountDownTimer(MaxCallTime, tickTime) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                //三分钟时间到，退出视频通话，更新通话记录
                if(isAnswer) {
                    uploadVideoCallTime();
                } else {
                    exitActivity();
                }
            }
        };

        //拨号中动画
        startDialAnimation();
        initVideoData();
        registerReceiver();
        // Built here but not started.
        countDownTimer = new ExitCountDown(countDownTime, countDownTime);
        // Gives the peer 60 seconds to answer. After that, hungUpRunnable exits unless isAnswer is
        // set.
        hungUpHandler.postDelayed(hungUpRunnable, 60 * 1000);
        //获取单例
        signalManager = SignalManager.getInstance();
        mediaManager = MediaManager.getInstance();

        //设置其他VideoProfile
        rtcEngine = mediaManager.getRtcEngine();
        if (rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_240x240, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7,
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE)) == 0) {
                log("设置VideoProfile成功");
        } else {
                log("设置VideoProfile失败");
        }

        //媒体相关
        mediaManager.enableVideo(mConversationType);
        //注册监听
        signalManager.setSignalListener(this);
        mediaManager.setMediaListener(this);

        // Only type 0 shows the local preview before the peer answers.
        if (mConversationType == 0) {
            showSelf();
        }
        //请求服务器
        if (!signalManager.isLoggedIn()) {    //未登录
            setLogText("APP正在登录声网...");
            signalManager.login(account);
        } else {
            setLogText("APP已登录声网，跳过登陆，直接向手表发送视频通知");
            if (mConversationType == 0) {
                SWHttpApi.sendVideoRequest(this, holder.getHolderId(), user.getId());
            }
        }

        // 注册监听，关机或重启广播，自动挂断通话，退出视频
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mReceiver, filter);
    }

    /**
     * Puts the dialing text in the time label and starts the self-reposting dot animation.
     */
    private void startDialAnimation() {
        String waitToAnswer = getResources().getString(R.string.callDialing);
        time.setText(waitToAnswer);
        dialAnimHandler.post(dialAnimRunnable);
    }

    /**
     * index cycles 0, 1, 2, 3 to show "", ".", "..", "..." one step every 500 ms, a full cycle
     * every 2 s. The runnable reposts itself until media event 4 or onDestroy removes it.
     */
    private int index = 0;
    Handler dialAnimHandler = new Handler();
    Runnable dialAnimRunnable = new Runnable() {
        @Override
        public void run() {
            switch (index) {
                case 0:
                    dot.setText("");
                    break;
                case 1:
                    dot.setText(".");
                    break;
                case 2:
                    dot.setText("..");
                    break;
                case 3:
                    dot.setText("...");
                    break;
            }
            index++;
            if (index > 3) {
                index = 0;
            }
            dialAnimHandler.postDelayed(dialAnimRunnable, ANIM_DELAY);
        }
    };

    /**
     * The channel name is the holder's IMEI, an underscore, then the current time in milliseconds.
     * For IMEI X at time T it is "X_T", so each call gets a fresh channel. The peer account is the
     * IMEI itself. With a null user, account stays null; with a null holder, channel and peer stay
     * null.
     */
    private void initVideoData() {
        if(user != null) {
            account = user.getMobile();
        }
        if(holder != null) {
            channel = holder.getImei() + "_" + System.currentTimeMillis();
            peer = holder.getImei();
        }
    }

    /**
     * Registers HeadSetReceiver for ACTION_HEADSET_PLUG. This no-argument overload is private to
     * the class and is separate from Context.registerReceiver. onDestroy unregisters the receiver.
     */
    private void registerReceiver() {
        receiver = new HeadSetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(receiver, filter);
    }

    /**
     * Turns the on-screen log label on or off. setLogText writes to the label only while isLogOn
     * is true.
     */
    private void setLog(boolean isLog) {
        isLogOn = isLog;
        if (isLogOn) {
            logText.setVisibility(View.VISIBLE);
        } else {
            logText.setVisibility(View.GONE);
        }
    }

    /**
     * 上传通话记录
     */
    private void uploadVideoCallTime() {
        eTimeStamp = System.currentTimeMillis();
        if(holder != null && user != null) {
            int type = mConversationType == 0 ? 2 : 3;
            SWHttpApi.sendVideoCallTime(this, holder.getHolderId(), user.getId(), sTimeStamp, eTimeStamp, type);
            exitActivity();
        }
    }

    Handler hungUpHandler = new Handler();
    Runnable hungUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Exits only when the call was never answered, then removes any pending copy of this
            // runnable.
            if(!isAnswer) {
                exitActivity();
            }
            hungUpHandler.removeCallbacks(hungUpRunnable);
        }
    };

    /**
     * On the end button, an answered call first uploads its record, which already calls
     * exitActivity. Both branches then call exitActivity, which is guarded against calling finish
     * twice.
     */
    @Override
    @OnClick({R.id.video_end_call})
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.video_end_call) {
            if (isAnswer) {
                uploadVideoCallTime();
                exitActivity();
            } else {
                exitActivity();
            }
        }
    }

    /**
     * Creates the renderer view once, setting the communication channel profile at that moment,
     * and binds it as the local canvas. While unanswered, the preview fills remoteLayout. Once
     * answered, it moves to localLayout. Removing the view from the target layout first avoids
     * adding a child that already has that parent. The preview is stopped before rebinding and
     * started again at the end.
     */
    private void showSelf() {
        rtcEngine.stopPreview();
        if (localView == null) {
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            localView = RtcEngine.CreateRendererView(getApplicationContext());
        }

        if (isAnswer) {
            localLayout.removeView(localView);
            localLayout.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        else {
            remoteLayout.removeView(localView);
            remoteLayout.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        rtcEngine.setupLocalVideo(new VideoCanvas(localView));
        rtcEngine.startPreview();
    }

    /**
     * Attempt counters, each starting at 1 for the first attempt. Media join, login and signaling
     * join are capped at 5; sending the invite again is capped at 3.
     */
    int joinMediaCount = 1;

    int loginCount = 1;

    int joinSignalCount = 1;

    int sendCount = 1;

    /**
     * On a successful video request, waits JOIN_DELAY (3 s) and then joins the signaling channel
     * as creator. It skips the join if the screen is already finishing. A record upload, whether
     * it succeeded or failed, either exits if ExitCountDown has already finished or sets isFinish
     * so the timer exits later.
     */
    @Override
    public void onApiResult(boolean isSuccess, String requestUrl, ApiEnum api,  ReturnBean<?> result, Object object) {
        if(isSuccess){
            switch (api){
                case SEND_VIDEO_REQUEST:
                    setLogText("Demo服务器已响应，3秒后加入信令频道");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            setLogText("APP开始加入信令频道...");
                            signalManager.joinChannelAsCreator(channel);
                        }
                    }, JOIN_DELAY);
                    break;
                case SEND_VIDEO_RECORD:
                    if (isTimeEnd) {
                        exitActivity();
                    } else {
                        isFinish = true;
                    }
                    break;
            }
        } else {
            switch (api){
                case SEND_VIDEO_REQUEST:
                    // Maps the server's code string to 0, 1 or 2. ALERT and OFFLINE exit after
                    // EXIT_DELAY (2 s); CLASS_MODE, any other code, and a null result exit at
                    // once.
                    if (result != null) {
                        int code = -1;
                        switch(result.getCode()) {
                            case ALERT:
                                code = 0;
                                break;
                            case CLASS_MODE:
                                code = 1;
                                break;
                            case OFFLINE:
                                code = 2;
                                break;
                        }

                        switch (code) {
                            case 0:
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                                break;
                            case 1:
                                exitActivity();
                                break;
                            case 2:
                                setLogText("对方不在线，即将退出");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                                break;
                            default:
                                //client发送呼叫视频通话，server返回失败，客户端退出
                                exitActivity();
                                break;
                        }
                    } else {
                        exitActivity();
                    }
                    break;
                case SEND_VIDEO_RECORD:
                    if (isTimeEnd) {
                        ProgressHUD.dismissProgress(this);
                        exitActivity();
                    } else {
                        isFinish = true;
                    }
                    break;
            }
        }
    }

    /**
     * The callback may run off the UI thread, so the body is posted with runOnUiThread. Events
     * handled: 1 is the media join result (data[0] success, data[1] channel, data[2] uid); 2 is
     * the first remote frame (data[0] uid); 4 means the call connected; 6 means exit.
     */
    @Override
    public void onMediaEvent(final int event, final Object... data) {
        log("onMediaEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(event) {
                    case 1: { //加入媒体频道结果
                        String mChannel = (String) data[1];
                        // Results for any channel other than this call's are ignored, including a
                        // null channel.
                        if (isSameChannel(mChannel)) {
                            if ((boolean) data[0]) {
                                String signalChannel = (String) data[1];
                                int uid = (int) data[2];
                                setLogText("加入媒体频道成功，开始邀请手表[" + peer + "]加入频道[" + signalChannel + "]");
                                // Once in the media channel, requests the peer's attributes and
                                // invites the peer into the channel. The speakerphone is routed
                                // off when a wired headset is plugged in and on otherwise. The App
                                // flags then switch from dialing to in-call.
                                signalManager.getSignal().getUserAttrAll(peer);
                                signalManager.inviteUser(signalChannel, peer);
                                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                if (audioManager.isWiredHeadsetOn()) {
                                    //插有线耳机
                                    rtcEngine.setEnableSpeakerphone(false);
                                } else {
                                    //没有插有线耳机
                                    rtcEngine.setEnableSpeakerphone(true);
                                }
                                App.setIsVideoing(false);
                                App.inVideoCalls(true);
                            } else {
                                // Retries 1 s later, raising the count first. Trace: the first
                                // failure sees count 1 and retries as attempt 2. The failure that
                                // sees count 5 schedules an exit after 2 s, so there are 5 joins
                                // in all. The retry rejoins this.channel, which equals the
                                // reported channel because isSameChannel passed.
                                if (joinMediaCount >= 5) {
                                    log("已尝试加入媒体频道5次，均失败。");
                                    setLogText("已尝试加入媒体频道5次，均失败。即将退出。");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinMediaCount++;
                                            setLogText("加入媒体频道失败，尝试第" + joinMediaCount + "次加入媒体频道");
                                            mediaManager.joinChannel(channel);
                                        }
                                    }, JOIN_DELAY / 3);
                                }
                            }
                        }
                    }
                    break;

                // Takes the local preview out of remoteLayout so the remote stream can fill it. On
                // API 26 and above, the remote renderer is added before showSelf re-places the
                // preview; below that, showSelf runs first. The remote renderer is created only
                // once.
                case 2: { //本地收到对方视频显示
                    remoteLayout.removeView(localView);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (remoteView == null) {
                            SurfaceView surfaceView = RtcEngine.CreateRendererView(getApplicationContext());
                            remoteLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            remoteView = surfaceView;
                        }
                        showSelf();
                    } else {
                        showSelf();
                        if (remoteView == null) {
                            SurfaceView surfaceView = RtcEngine.CreateRendererView(getApplicationContext());
                            remoteLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                            remoteView = surfaceView;
                        }
                    }
                    peerUid = (int) data[0];
                    // A negative return from setupRemoteVideo means binding failed. The binding is
                    // then tried once more on the next turn of the main loop, and the view is
                    // invalidated.
                    if (rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, peerUid)) < 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rtcEngine.setupRemoteVideo(new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, peerUid));
                                remoteView.invalidate();
                            }
                        }, 0);
                    }
                    log("onFirstRemoteVideoDecoded " + Arrays.toString(data));
                    break;
                }

                // Marks the call as connected. It starts the 3-minute cap and the per-second
                // countdown, records the start time for the call record, and stops the dialing
                // dots.
                case 4: //通话接通，开始计时
                    mTimer.start();
                    isAnswer = true;
                    setupTime();
                    sTimeStamp = System.currentTimeMillis();
                    dialAnimHandler.removeCallbacks(dialAnimRunnable);
                    dot.setVisibility(View.GONE);
                    break;

                case 5: {
                    int reason = (int) data[0];
                    break;
                }

                case 6:
                    exitActivity();
                    break;
            }
        }
    });
    }

    /**
     * Posted to the UI thread like onMediaEvent. Events: 1 login, 2 signaling join (data[0]
     * success, data[1] channel, data[2] error code), 3 accept, 4 reject, 9 invite received, 10
     * invite failed, 7 invite ended, 11 channel left, 12 member count, and 6 leave. Events 3 to 12
     * carry the channel in data[0], and non-matching channels only log.
     */
    @Override
    public void onSignalEvent(final int event, final Object... data) {
        log("onSignalEvent：event = " + event + ", data = " + Arrays.toString(data));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case 1: //登录结果
                        // A successful login sends the video request to the server. A failed one
                        // retries every 3 s. When a failure sees loginCount 5, the count resets to
                        // 1 and the screen exits after 2 s, giving 5 attempts.
                        if ((boolean)data[0]) {
                            setLogText("登录声网成功，向手表发送视频通知");
                            SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                        } else {
                            log("登陆失败");
                            if (loginCount >= 5) {
                                loginCount = 1;
                                log("已尝试登录5次，均失败。");
                                setLogText("已尝试登录5次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                            } else {
                                loginCount++;
                                setLogText("登录声网失败，尝试第" + loginCount + "次登录声网");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        signalManager.login(account);
                                    }
                                }, JOIN_DELAY);
                            }
                        }
                        break;

                    case 2: //加入信令频道结果
                        String jChannel = (String) data[1];
                        if (isSameChannel(jChannel)) {
                            if ((boolean) data[0]) {
                                //joinChannel successfully
                                if (jChannel == null) {
                                    setLogText("加入信令频道成功，但频道ID为空，即将退出");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                } else {
                                    LogUtils.e("peer = " + peer);
                                    setLogText("加入信令频道成功，开始加入媒体频道...");
                                    // Joins the media channel under the same name as the signaling
                                    // channel. Media event 1 then continues by inviting the peer.
                                    mediaManager.joinChannel(jChannel);
                                }
                            } else {
                                //joinChannel failed
                                int ecode = (int) data[2];
                                log("加入信令频道失败，ecode = " + ecode);
                                // Same scheme as the media join: up to 5 attempts, each retry 1 s
                                // after a failure, and an exit 2 s after the last one.
                                if(joinSignalCount >= 5) {
                                    log("已尝试加入信令频道5次，均失败。");
                                    setLogText("已尝试加入信令频道5次，均失败。即将退出。");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            exitActivity();
                                        }
                                    }, EXIT_DELAY);
                                } else {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            joinSignalCount++;
                                            setLogText("加入信令频道失败，尝试第" + joinSignalCount + "次加入信令频道");
                                            signalManager.joinChannelAsCreator(channel);
                                        }
                                    }, JOIN_DELAY / 3);
                                }
                            }
                        }
                        break;

                    // Acceptance only logs here. The connected state comes from media event 4.
                    case 3: //对话接受逻辑
                        String accept = (String) data[0];
                        if (isSameChannel(accept)) {
                            setLogText("对方已接听！");
                        } else {
                            setLogText("PEER_ACCEPT：忽略状态，继续进行下一步");
                        }
                        break;

                    case 4: //对话拒绝逻辑
                        String reject = (String) data[0];
                        if (isSameChannel(reject)) {
                            setLogText("对方拒绝接听，即将退出。");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    exitActivity();
                                }
                            }, EXIT_DELAY);
                        } else {
                            setLogText("PEER_REJECT：忽略状态，继续进行下一步");
                        }
                        break;

                    // The peer has received the invitation. isInvite is set, but nothing in this
                    // class reads it.
                    case 9: //对方已收到邀请
                        String invite = (String) data[0];
                        if (isSameChannel(invite)) {
                            isInvite = true;
                            setLogText("视频电话已拨通！等待对方接听...");
                        } else {
                            setLogText("PEER_RECEIVED：忽略状态，继续进行下一步");
                        }
                        break;

                    case 10: //邀请失败
                        String invite_fail = (String) data[0];
                        if (isSameChannel(invite_fail)) {
                            // Restarts the whole chain: leaves the media channel and sends the
                            // server request again, which leads back through the signaling join,
                            // the media join and the invite. sendCount goes 1 to 2 to 3; a failure
                            // that sees 3 exits after 2 s.
                            if (sendCount < 3) {
                                sendCount++;
                                setLogText("邀请失败，尝试第" + sendCount + "次向手表发送视频通知");
                                mediaManager.leaveChannel();
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            } else {
                                log("已尝试邀请3次，均失败。");
                                setLogText("已尝试邀请3次，均失败。即将退出。");
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitActivity();
                                    }
                                }, EXIT_DELAY);
                            }
                        } else {
                            setLogText("INVITE_FAIL：忽略状态，继续进行下一步");
                        }
                        break;

                    case 7: //邀请结束
                        String invite_end = (String) data[0];
                        if (isSameChannel(invite_end)) {
                            exitActivity();
                        } else {
                            setLogText("INVITE_END：忽略状态，继续进行下一步");
                        }
                        break;

                    // When the peer leaves this channel, an answered call uploads its record,
                    // which exits, and an unanswered one simply exits.
                    case 11: //离开频道
                        String leave = (String) data[0];
                        if (isSameChannel(leave)) {
                            if (isAnswer) {
                                uploadVideoCallTime();
                            } else {
                                exitActivity();
                            }
                        } else {
                            setLogText("CHANNEL_LEAVE：忽略状态，继续进行下一步");
                        }
                        break;

                    case 12: //信令频道用户列表
                        String mChannel = (String)data[0];
                        if (isSameChannel(mChannel)) {
                            // data[2] is the member count. An empty channel resends the video
                            // request; any other count ends the call.
                            int accounts = (int) data[2];
                            log("频道内人数为：" + accounts);
                            //频道内无人时重新发送视频通知
                            if (accounts == 0) {
                                SWHttpApi.sendVideoRequest(AgoraVideoActivity.this, holder.getHolderId(), user.getId());
                            } else {
                                exitActivity();
                            }
                        }
                        break;

                    case 6:
                        if (isAnswer) {
                            uploadVideoCallTime();
                        } else {
                            exitActivity();
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * java.util.Timer runs its task on a background thread, so the label update is posted to the
     * UI thread. The first run comes after 1 s and then one runs every second. Trace from 180: the
     * first run decrements to 179 and shows 179/60 = 2 minutes and 179%60 = 59 seconds, "02:59".
     * The hour format applies only at 3600 or more, which a start of 180 never reaches.
     */
    private void setupTime() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reaching 0 exits. The decrement and label update below still run on this
                        // same run.
                        if (timeCount == 0) {
                            exitActivity();
                        }
                        timeCount--;
                        if (timeCount >= 3600) {
                            callTime = String.format(Locale.CHINA, "%d:%02d:%02d", timeCount / 3600, (timeCount % 3600) / 60, timeCount % 60);
                        } else {
                            callTime = String.format(Locale.CHINA, "%02d:%02d", (timeCount % 3600) / 60, timeCount % 60);
                        }
                        time.setText(callTime);
                        int c = timeCount;
                    }
                });
            }
        };
        mDowntimer = new Timer();
        mDowntimer.schedule(task, 1000, 1000);
    }

    /**
     * Logs the expected and the reported channel. A null name never matches.
     */
    private boolean isSameChannel(String channel) {
        log("应该的channel为：" + this.channel);
        log("实际的channel为：" + channel);
        return (channel != null) && channel.equals(this.channel);
    }

    /**
     * Stops recording and preview, leaves both channels, and detaches both listeners so late
     * callbacks no longer reach this screen. It then resets the App call flags and stores the exit
     * time as the holder's last call time. Several paths may call it more than once; only finish
     * is guarded, and the release steps run each time.
     */
    private void exitActivity() {
        // 停止录音
        rtcEngine.stopAudioRecording();
        rtcEngine.stopPreview();
        signalManager.leaveChannel(channel, peer);
        signalManager.setSignalListener(null);
        mediaManager.leaveChannel();
        mediaManager.setMediaListener(null);
        App.setIsVideoing(false);
        App.inVideoCalls(false);
        App.AddLastCallTime(holder.getHolderId(), System.currentTimeMillis());
        if(!isFinishing()) {
            finish();
        }
    }

    /**
     * Undoes what onCreate set up: the screen-on flag, both receivers, the two handler runnables,
     * and the three timers. Removing dialAnimRunnable here stops its self-reposting loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(receiver);
        App.inVoiceCalls(false);
        hungUpHandler.removeCallbacks(hungUpRunnable);
        dialAnimHandler.removeCallbacks(dialAnimRunnable);

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if(mDowntimer != null) {
            mDowntimer.cancel();
            mDowntimer = null;
        }
        unregisterReceiver(mReceiver);
    }

    private void log(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Always writes to logcat; writes to the label only when on-screen logging is on.
     */
    private void setLogText(String msg) {
        log(msg);
        if (isLogOn) {
            logText.setText(msg);
        }
    }

    /**
     * Reads the "state" extra, defaulting to 0. State 0, unplugged, turns the speakerphone on; 1,
     * plugged in, turns it off; any other value turns it on.
     */
    private class HeadSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                //获取耳机插孔状态
                int state = intent.getIntExtra("state",0);
                switch (state) {
                    case 0://拔出耳机
                        rtcEngine.setEnableSpeakerphone(true);
                        break;

                    case 1://耳机插入
                        rtcEngine.setEnableSpeakerphone(false);
                        break;

                    default://其他状态，切换到扬声器
                        rtcEngine.setEnableSpeakerphone(true);
                        break;
                }
            }
        }

    }

    /**
     * Back is swallowed, so the call ends only through the end button, a timer, or a callback.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Its onFinish pairs with the record upload result in onApiResult. If the response already
     * came (isFinish), it closes the progress HUD and exits. Otherwise it sets isTimeEnd, so the
     * response exits instead.
     */
    public class ExitCountDown extends CountDownTimer {
        public ExitCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if(isFinish) {
                ProgressHUD.dismissProgress(AgoraVideoActivity.this);
                exitActivity();
            } else {
                isTimeEnd = true;
            }
        }
    }

    /**
     * The selected state means muted: a selected button is tinted red with MULTIPLY, and the local
     * audio stream is muted to match.
     */
    public void onLocalAudioMuteClicked(View v) {
        ImageView iv = (ImageView) v;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        }

        rtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    /**
     * The selected state means the speakerphone is on. v and iv are the same view, so the engine
     * follows the state just toggled.
     */
    public void onSwitchSpeakerphoneClicked(View v) {
        ImageView iv = (ImageView) v;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);
        }
        rtcEngine.setEnableSpeakerphone(v.isSelected());
    }

}
