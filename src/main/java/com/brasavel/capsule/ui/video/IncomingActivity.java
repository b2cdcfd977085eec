/*
 * Shows an incoming video or voice call screen that wakes the device, dismisses the keyguard,
 * rings or vibrates, and waits up to 60 seconds for the user to answer or reject. Answering stops
 * the alerts and goes through SignalManager, logging in first if needed, then accepting the invite
 * and joining the signal channel. A successful signal join starts the media channel join, and
 * media events set the speakerphone, the local and remote video views and a 180-second countdown.
 * Signal, media and broadcast callbacks run their work on the UI thread and mostly end in
 * exitVideo, which releases locks, alerts, timers, channels and listeners and finishes the
 * activity.
 */
package com.brasavel.capsule.ui.video;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.utils.PicassoUtils;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingActivity extends BaseActivity implements View.OnClickListener, MediaManager.MediaCallback,
		SignalManager.SignalCallback {
	/**
	 * Wait in milliseconds before retrying a failed signal-channel join.
	 */
	private static final int JOIN_DELAY = 1000;
	/**
	 * Wait in milliseconds before exitVideo runs after a login or join has failed for good.
	 */
	private static final int EXIT_DELAY = 2000;
	@ViewInject(R.id.incoming_video_user_name)
	private TextView babyName;
	@ViewInject(R.id.incoming_remote_view)
	private FrameLayout videoView;
	@ViewInject(R.id.incoming_local_view)
	private FrameLayout localLayout;
	@ViewInject(R.id.incoming_video_answer)
	private ImageView answer;
	@ViewInject(R.id.incoming_video_hangup)
	private ImageView hangup;
	@ViewInject(R.id.watch_image)
	private ImageView mWatchImage;

	private String TAG = "IncomingActivity";

	private HolderBean holder;
	private MediaPlayer player;
	/**
	 * Music-stream volume saved by setIncommingRing before it raises the volume to maximum; -1
	 * means nothing is saved, and exitVideo restores the volume only when the value is 0 or more,
	 * then resets it.
	 */
	private int savedMusicVolume = -1;
	/**
	 * Taken from the launching intent; isSameChannel compares each channel-scoped event against
	 * it, so events for other calls are ignored.
	 */
	private String channel;
	private String peer;
	private RtcEngine rtcEngine;
	private Vibrator vibrator;

	/**
	 * Alert mode read by answer and exitVideo to choose whether the ringtone or the vibration is
	 * stopped first; every ringer-mode branch in onCreate sets it to 1 last.
	 */
	private int flag = 0;

	private int peerID;
	private PowerManager pm;
	private PowerManager.WakeLock wl;
	private int mType;
	/**
	 * Remote user id from the first-decoded-frame media event; it stays -1 until then, and the
	 * delayed setupRemoteVideo retry reads it again.
	 */
	private int peerUid = -1;
	private boolean isOnline;
	private User user;
	private SurfaceView remoteView;
	private KeyguardManager km;
	private KeyguardManager.KeyguardLock kl;
	private SurfaceView localView;
	/**
	 * Seconds left in the call, decreased once a second by the setupTime timer; 180 gives a
	 * three-minute limit.
	 */
	private int videoTime = 180;
	/**
	 * Set by answer; it decides whether hangup rejects or ends the call, whether the 60-second
	 * timeout hangs up, and which container showSelf uses.
	 */
	private boolean isAnswer = false;

	/**
	 * Number of the current signal login attempt, counted from 1; the fifth failed result exits
	 * instead of retrying.
	 */
	private int loginCount = 1;
	/**
	 * The filter registered in onCreate holds only the two cancel actions; a cancel ends this
	 * screen only when both its channel and imei extras equal this call's channel and peer.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case Intent.ACTION_SHUTDOWN:
			case "cancel_video":
			case "cancel_voice":
				if (intent.getExtras().getString("channel").equals(channel)
						&& intent.getExtras().getString("imei").equals(peer)) {
					exitVideo();
					Log.e(TAG, "onReceive 对方拒绝,退出视频邀请");
				}
				break;
			default:
				exitVideo();
				break;
			}
		}
	};
	Handler handler = new Handler();
	/**
	 * Unanswered-call timeout posted from onCreate; after answer it does nothing, and exitVideo
	 * removes it so it cannot fire after teardown.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (!isAnswer) {
				hangUp();
				handler.removeCallbacks(runnable);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_video_call_incoming);

		// Lets the screen show over the lock screen, turn the display on and keep it on; exitVideo
		// clears only the keep-screen-on flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Injection must follow setContentView and come before setData, which writes into babyName
		// and mWatchImage.
		ViewUtils.inject(this);
		user = App.getUser(this);
		App.setIsVideoing(true);
		channel = getIntent().getStringExtra("channel");
		peer = getIntent().getStringExtra("invitee");
		peerID = getIntent().getIntExtra("inviteeID", 0);
		mType = getIntent().getIntExtra("TYPE", 0);
		Log.i("视频通话参数", "channel == " + channel + " peer= " + peer + " mType= " + mType);
		// holder is null when no stored record matches peer; setData then shows an empty name.
		holder = DBAdapter.getHolderByIMEI(this, peer);
		setData();

		lightUpScreen();

		// Normal ringer mode vibrates and plays the bundled call sound; every other mode only
		// vibrates. The player created here is the one setIncommingRing loads.
		AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		player = new MediaPlayer();
		if (am != null) {
			int ringNum = am.getRingerMode();
			if (ringNum == AudioManager.RINGER_MODE_NORMAL) {
				flag = 2;
				flag = 1;
				startVibrate();
				setIncommingRing();
			} else if (ringNum == AudioManager.RINGER_MODE_VIBRATE) {
				flag = 1;
				startVibrate();
			} else {
				flag = 2;
				flag = 1;
				startVibrate();
			}
		}
		// Hang up after 60000 ms if the call is still unanswered.
		handler.postDelayed(runnable, 60000);

		// Routes SignalManager and MediaManager callbacks to this activity until exitVideo sets
		// both listeners back to null.
		SignalManager.getInstance().setSignalListener(this);
		MediaManager.getInstance().setMediaListener(this);

		rtcEngine = MediaManager.getInstance().getRtcEngine();
		// Requests 240x240 video at 7 fps with adaptive orientation; a return of 0 means success,
		// and any other value is only logged.
		if (rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_240x240,
				VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_7, 0,
				VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE)) == 0) {
			log("设置VideoProfile成功");
		} else {
			log("设置VideoProfile失败");
		}
		// mType comes from the TYPE extra, default 0, and is passed on to MediaManager.
		MediaManager.getInstance().enableVideo(mType);

		IntentFilter intent = new IntentFilter();
		intent.addAction("cancel_video");
		intent.addAction("cancel_voice");
		registerReceiver(mReceiver, intent);
	}

	/**
	 * The vibrator service is fetched once and kept, so stopViberate cancels the same instance
	 * that started the looping pattern.
	 */
	private void startVibrate() {
		if (vibrator == null) {
			// 获取系统震动服务
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		long[] patter = { 1000, 1400 }; // 等待1000ms后震动1400ms

		vibrator.vibrate(patter, 0); // 从第0项开始循环震动
	}

	/**
	 * K7 devices get avatar_2_def, and other devices get the boy or girl holder image, or
	 * avatar_1_def when sex is unknown; the chosen id is passed to PicassoUtils as every fallback
	 * image.
	 */
	private void setData() {
		if (holder != null) {
			babyName.setText(holder.getHolderName());
			int defImageId = R.drawable.app_avatar_def;
			if (holder != null) {
				if (App.isBabyK7(holder.getDevicetype())) {
					defImageId = R.drawable.avatar_2_def;
				} else {
					if (holder.getSex() == null) {
						defImageId = R.drawable.avatar_1_def;
					} else {
						defImageId = holder.isBoy() ? R.drawable.avatar_1_holder_boy : R.drawable.avatar_1_holder_girl;
					}
				}
			}
			PicassoUtils.LoadImage(this, holder.getFullAvatar(), mWatchImage, defImageId, defImageId, defImageId);
		} else {
			babyName.setText("");
		}
	}

	/**
	 * 初始化电源锁，唤醒系统，亮屏
	 */
	private void lightUpScreen() {
		// The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on and stays held until
		// exitVideo releases it; the keyguard stays disabled until exitVideo re-enables it.
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "Tag");
		wl.acquire();

		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("unLock");
		kl.disableKeyguard();
	}

	/**
	 * Plays the default system ringtone in a loop on the ring stream, replacing player; any
	 * failure is only printed.
	 */
	private void playRingtone() {
		try {
			player = new MediaPlayer();
			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			player.setDataSource(this, ringtoneUri);
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When signal is not logged in, login runs first and the login-result event accepts and joins;
	 * otherwise it accepts and joins here. Either way the join result comes back as signal event
	 * 2.
	 */
	public void answer() {
		isAnswer =true;
		answer.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		if (flag == 2) {
			if (vibrator != null) {
				stopViberate();
			}
			stopRingtone();
		} else if (flag == 1) {
			if (player != null) {
				stopRingtone();
			}
			stopViberate();
		}

		App.setIsVideoing(false);
		isOnline = SignalManager.getInstance().isLoggedIn();
		if (!isOnline) {
			SignalManager.getInstance().login(user.getMobile());
		} else {
			SignalManager.getInstance().getSignal().channelInviteAccept(channel, peer, 0, "");
			SignalManager.getInstance().joinChannelAsInvitee(channel);
		}
	}

	public void hangUp() {
		exitVideo();
	}

	/**
	 * Sends a refusal carrying peerID before teardown, whereas the timeout and the hangup after
	 * answering call exitVideo without telling the peer.
	 */
	private void refuse() {
		SignalManager.getInstance().getSignal().channelInviteRefuse(channel, peer, peerID, "");
		exitVideo();
	}

	@OnClick({ R.id.incoming_video_answer, R.id.incoming_video_hangup })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.incoming_video_answer:
			answer();
			break;
		case R.id.incoming_video_hangup:
			if (isAnswer) {
				hangUp();
			} else {
				refuse();
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	public void onMediaEvent(final int event, final Object... data) {
		log("onMediaEvent：event = " + event + ", data = " + Arrays.toString(data));
		// Callbacks may arrive off the main thread, so all view work is posted to the UI thread
		// with the event and data captured.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (event) {
				// Event 1 carries success in data[0] and the channel in data[1]; on success the
				// speakerphone is used unless a wired headset is plugged in.
				case 1: {
					// 加入媒体频道结果
					String channel = (String) data[1];
					if (isSameChannel(channel)) {
						Boolean isSuccess = (Boolean) data[0];
						if (isSuccess) {
							AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							if (audioManager.isWiredHeadsetOn()) {
								MediaManager.getInstance().getRtcEngine().setEnableSpeakerphone(false);
							} else {
								MediaManager.getInstance().getRtcEngine().setEnableSpeakerphone(true);
							}
							App.inVideoCalls(true);
						}
					} else {
						log("忽略状态");
					}
					break;
				}
				// Event 2 is the first decoded remote frame, with the remote uid in data[0]; on
				// Android O and later the remote surface is added before showSelf runs, and on
				// older versions after it.
				case 2: {
					// 首帧远端视频已解码
					videoView.removeView(localView);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (remoteView == null) {
							FrameLayout container = (FrameLayout) findViewById(R.id.incoming_remote_view);
							SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
							container.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
							remoteView = surface;
						}
						showSelf();
					} else {
						showSelf();
						if (remoteView == null) {
							FrameLayout container = (FrameLayout) findViewById(R.id.incoming_remote_view);
							SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
							container.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

							remoteView = surface;
						}
					}
					peerUid = (Integer) data[0];
					int state = MediaManager.getInstance().getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView,
							VideoCanvas.RENDER_MODE_HIDDEN, peerUid));
					// A negative result means the canvas was not set up; it is retried once 10 ms
					// later with the same view and uid.
					if (state < 0) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								MediaManager.getInstance().getRtcEngine().setupRemoteVideo(
										new VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, peerUid));
								remoteView.invalidate();
							}
						}, 10);
					}
					log("onFirstRemoteVideoDecoded " + Arrays.toString(data));
					break;
				}
				// Event 4 starts the countdown, and event 6 shows a remote-hangup toast and exits.
				case 4: {
					// 通话已建立，开始计时
					setupTime();
					break;
				}
				case 5:
					final int uid = (int) data[0];
					break;
				case 6:
					// 对方挂断
					Toast.makeText(IncomingActivity.this, R.string.userHangUp, Toast.LENGTH_SHORT).show();
					exitVideo();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onSignalEvent(final int event, final Object... data) {
		log("onSignalEvent：event = " + event + ", data = " + Arrays.toString(data));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (event) {
				// On failure the login is retried every 3 s while loginCount rises from 2 to 5, so
				// the first attempt plus four retries give five failed results; the fifth resets
				// the count and exits after EXIT_DELAY.
				case 1: {
					// 登录结果
					Boolean isSuccess = (Boolean) data[0];
					if (isSuccess) {
						log("登录声网成功，向手表发送视频通知");
						SignalManager.getInstance().getSignal().channelInviteAccept(channel, peer, 0, "");
						SignalManager.getInstance().joinChannelAsInvitee(channel);
					} else {
						log("登陆失败");
						if (loginCount >= 5) {
							loginCount = 1;
							log("已尝试登录5次，均失败。");
							log("已尝试登录5次，均失败。即将退出。");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									exitVideo();
								}
							}, EXIT_DELAY);
						} else {
							loginCount++;
							log("登录声网失败，尝试第" + loginCount + "次登录声网");
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									SignalManager.getInstance().login(user.getMobile());
								}
							}, 3000);
						}

					}
					break;
				}

				// data[0] holds the join result and data[1] the channel, which is read again as
				// the media channel name, so media joins a channel with the same name.
				case 2: {
					// 加入信令频道结果
					String channel = (String) data[1];
					if (isSameChannel(channel)) {
						Boolean isSuccess = (Boolean) data[0];
						if (isSuccess) {
							String media_channel = (String) data[1];
							if (media_channel != null) {
								log("加入信令频道成功，开始加入媒体频道...");
								MediaManager.getInstance().joinChannel(media_channel);
							} else {
								log("加入信令频道成功，但频道ID为空，即将退出");
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										exitVideo();
									}
								}, EXIT_DELAY);
							}
						} else {
							log("加入频道失败");
							// joinSignalCount is raised inside the delayed retry, so from 1 it
							// reaches 5 after four retries, and the next failure exits.
							if (joinSignalCount >= 5) {
								log("已尝试加入信令频道5次，均失败。即将退出。");
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										exitVideo();
									}
								}, EXIT_DELAY);
							} else {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										joinSignalCount++;
										log("加入信令频道失败，尝试第" + joinSignalCount + "次加入信令频道");
										SignalManager.getInstance().joinChannelAsInvitee(IncomingActivity.this.channel);
									}
								}, JOIN_DELAY);
							}
						}
					} else {
						log("忽略状态");
					}
					break;
				}
				// Events 7, 4 and 11 exit only for this call's channel in data[0]; event 6 exits
				// without checking a channel.
				case 7: {
					String channel = (String) data[0];
					if (isSameChannel(channel)) {
						log(peer + " Left");
						exitVideo();
					} else {
						log("忽略状态");
					}
					break;
				}
				case 6:
					log(peer + " Left");
					exitVideo();
					break;
				case 4: {
					// 对方拒绝邀请
					String channel = (String) data[0];
					if (isSameChannel(channel)) {
						log(peer + " Refused");
						exitVideo();
					} else {
						log("忽略状态");
					}
					break;
				}
				case 11: {
					// 挂断
					String channel = (String) data[0];
					if (isSameChannel(channel)) {
						exitVideo();
					} else {
						log("忽略状态");
					}
					break;
				}
				default:
					break;
				}
			}
		});
	}

	/**
	 * Number of the current signal-channel join attempt, counted from 1.
	 */
	private int joinSignalCount = 1;

	/** The countdown of the call; it stops when the call ends. */
	private Timer callTimer;

	/**
	 * Timer ticks run on a background thread after a 1 s delay and post each decrement to the UI
	 * thread. At 30 a toast shows and the label becomes 0:00:30, at 0 the call exits, and
	 * otherwise for example 125 seconds shows as 02:05.
	 */
	private void setupTime() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						videoTime--;
						if (videoTime == 30) {
							Toast.makeText(IncomingActivity.this, R.string.Arrive_Max_callTime, Toast.LENGTH_SHORT).show();
							babyName.setText(String.format(Locale.CHINA, "%d:%02d:%02d", videoTime / 3600, (videoTime % 3600) / 60, (videoTime % 60)));
						} else if (videoTime == 0) {
							exitVideo();
						} else {
							babyName.setText(String.format(Locale.CHINA, "%02d:%02d", (videoTime % 3600) / 60, (videoTime % 60)));
						}
					}
				});
			}
		};
		callTimer = new Timer();
		callTimer.schedule(task, 1000L, 1000L);
	}

	/**
	 * Null-safe comparison with the channel field, so events with a null channel are ignored.
	 */
	private boolean isSameChannel(String channel) {
		return channel != null && channel.equals(this.channel);
	}

	/**
	 * Reached from buttons, the timeout, the countdown, broadcasts and many callbacks, so most
	 * steps check for null first; finish is skipped when the activity is already finishing.
	 */
	private void exitVideo() {
		if (pm != null) {
			pm = null;
		}
		if (wl != null) {
			wl.release();
			wl = null;
		}
		if (kl != null) {
			kl.reenableKeyguard();
		}
		if (flag == 2) {
			stopRingtone();
			if (vibrator != null) {
				stopViberate();
			}

		} else if (flag == 1) {
			stopViberate();
			if (player != null) {
				stopRingtone();
			}
		}
		if (callTimer != null) {
			callTimer.cancel();
		}
		handler.removeCallbacks(runnable);
		// Puts back the music volume that setIncommingRing raised to maximum.
		if (savedMusicVolume >= 0) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
			savedMusicVolume = -1;
		}
		// Stops the engine's recording and preview before leaving both channels, then detaches the
		// listeners so later callbacks no longer reach this activity.
		rtcEngine.stopAudioRecording();
		rtcEngine.stopPreview();
		SignalManager.getInstance().leaveChannel(channel, peer);
		SignalManager.getInstance().setSignalListener(null);
		MediaManager.getInstance().leaveChannel();
		MediaManager.getInstance().setMediaListener(null);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		App.setIsVideoing(false);
		App.inVideoCalls(false);
		if (!IncomingActivity.this.isFinishing()) {
			finish();
		}
	}

	private void stopViberate() {
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	/**
	 * The player is stopped if playing, then released and nulled, and later calls do nothing once
	 * it is null.
	 */
	private void stopRingtone() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.reset();
			player.release();
			player = null;
		}
	}

	/**
	 * The receiver is unregistered here, not in exitVideo, so cancel broadcasts are still received
	 * until the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Every message is logged at error level under TAG.
	 */
	private void log(String message) {
		Log.e(TAG, message);
	}

	/**
	 * An empty body ignores the back key, so the screen leaves only through its buttons or an exit
	 * event.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * The local renderer is created once, and channel profile 0 is set only at that point. Before
	 * answering it goes into videoView and after answering into localLayout; removing it first
	 * stops a repeat call adding it twice to the same container.
	 */
	private void showSelf() {
		rtcEngine.stopPreview();
		if (localView == null) {
			rtcEngine.setChannelProfile(0);
			localView = RtcEngine.CreateRendererView(getApplicationContext());
		}
		if (isAnswer) {
			localLayout.removeView(localView);
			localLayout.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			videoView.removeView(localView);
			videoView.addView(localView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		rtcEngine.setupLocalVideo(new VideoCanvas(localView));
		rtcEngine.startPreview();
	}

	/**
	 * Saves the music volume, raises it to maximum and loops the bundled callalarm.wav on the
	 * music stream through the player from onCreate; the asset descriptor is closed in the finally
	 * block once setDataSource has run.
	 */
	public void setIncommingRing() {
		// 调整铃声音量
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		try {
			AssetFileDescriptor file = getAssets().openFd("callalarm.wav");
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} finally {
				file.close();
			}
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
