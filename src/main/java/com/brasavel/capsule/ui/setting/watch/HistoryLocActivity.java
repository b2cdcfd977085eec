/*
 * Shows one holder's location track for a chosen day on a map, with point-by-point playback. A day
 * loads through resetMapLocations, initBeforeDeviceLocations and queryLocList, which sends a
 * tagged HTTP request and leaves mHisLocList empty. onApiResult then filters the returned points,
 * stores them in mHisLocList and hands them to RemoveRepeatTask, whose onPostExecute thins long
 * tracks and draws them. PlayRunnable steps through mHisLocList on the play button's message
 * queue. The bottom text shows the address and time of one point, taken from the point or from a
 * background Geocoder lookup.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.CalendarPopView;
import com.brasavel.capsule.ui.map.GoogleMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DouglasPeuckerUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CalendarView;
import com.brasavel.widget.ProgressHUD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class HistoryLocActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
		CalendarView.OnItemClickListener, MapInterface.HistoryInterface, PopupWindow.OnDismissListener,
		View.OnClickListener {

	/**
	 * Builds the start and end strings of the one-day window sent to the server.
	 */
	private final static SimpleDateFormat YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	@ViewInject(R.id.cb_line)
	private CheckBox mCbLine;
	@ViewInject(R.id.act_his_iv_play)
	private ImageView mPlayLocBtn;
	@ViewInject(R.id.act_his_layout_content)
	private RelativeLayout mContentLayout;
	@ViewInject(R.id.tv_adress)
	private TextView mTvAdress;
	@ViewInject(R.id.tv_location_mode)
	private TextView mTvLocation;

	private CalendarPopView mCalendarView;
	private RemoveRepeatTask mRemoveRepeatTask;
	private MapInterface mMapView;

	private List<HolderPositionDto> mHisLocList;
	private Date mDate;
	/** Counts the track requests; only the reply to the last one is shown. */
	private int mQueryCount;
	/**
	 * Index of the point shown during playback; PlayRunnable sets it to its current index before
	 * drawing.
	 */
	private int SHOW_SINGLE_POSITION = 0;
	/**
	 * Passed to setHistoryPositions to draw the whole track rather than one point.
	 */
	private int SHOW_ALL_POSITION = -1;
	private HolderBean mHolderBean;
	private PlayRunnable mPlayRunnbale;
	/**
	 * Milliseconds between two playback steps.
	 */
	private static final long PLAY_LOC_DELAY = 2000;

	private Drawable topDrawable;
	private Drawable botDrawable;
	/**
	 * Chosen from the holder's device type; it decides whether onApiResult replaces mHisLocList or
	 * appends to it and stores the points through DBAdapter.
	 */
	private Boolean isGen2;
	/**
	 * The point whose address the bottom text belongs to; a late Geocoder result is shown only
	 * while this is still the same object.
	 */
	private HolderPositionDto mAddressTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_his_loc, R.string.home_today, true);

		ViewUtils.inject(this);
		setTextViewTopDraRight();
		mTitleTv.setOnClickListener(this);
		// wrap the title in a centered horizontal layout so the arrow sits beside it
		LinearLayout titleLayout = new LinearLayout(this);
		// The title is taken out of its parent and wrapped in a centred horizontal layout at child
		// index 1. The title's original layout params are reused for the wrapper, so they must be
		// LinearLayout.LayoutParams or the cast throws.
		ViewGroup titleParentLayout = (ViewGroup) mTitleTv.getParent();
		titleParentLayout.removeView(mTitleTv);
		LinearLayout.LayoutParams titleParentLayoutParams = (LinearLayout.LayoutParams) mTitleTv.getLayoutParams();
		LinearLayout.LayoutParams titlelp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		titleLayout.addView(mTitleTv, titlelp1);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		mTitleTv.setCompoundDrawablePadding(ScreenUtils.dpToPxInt(this, 5));
		titleParentLayout.addView(titleLayout, 1, titleParentLayoutParams);
		// The intent must carry a HolderBean under "current_holder"; a missing one makes the next
		// line throw.
		mHolderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
		isGen2 = App.isGen2(mHolderBean.getDevicetype());
		mPlayRunnbale = new PlayRunnable();
		mCalendarView = new CalendarPopView(this, this);
		mCalendarView.setOnDismissListener(this);
		initMapView(savedInstanceState);
		mCbLine.setChecked(true);
		// Today is the default day; onResume, which runs after onCreate, loads it.
		mDate = new Date();
	}

	private void initMapView(Bundle savedInstanceState) {
		mMapView = new GoogleMapView(this);
		mMapView.onMapCreate(savedInstanceState);
		mContentLayout.addView((View) mMapView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mMapView.requestLocation();
	}

	@Override
	protected void onResume() {
		mMapView.onMapResume();
		// Limits the calendar to 60 days, matching the range that OnItemClick accepts.
		mCalendarView.setLimit(60);
		super.onResume();
		// Reloads the selected day on every resume, so returning to the screen always fetches the
		// track again.
		resetMapLocations(mDate);
		if (mHisLocList != null && mHisLocList.size() != 0) {
			mMapView.setHistoryPositionsLine(mHisLocList, true);
		}
	}

	@Override
	protected void onPause() {
		// Stops playback so PlayRunnable is not posted while the activity is in the background.
		mPlayRunnbale.clearSelf();
		mMapView.onMapPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mRemoveRepeatTask != null) {
			// Clearing the field also makes a still-running task stop at its next point and skip
			// its onPostExecute.
			mRemoveRepeatTask.cancel(true);
			mRemoveRepeatTask = null;
		}
		mMapView.onMapDestroy();
		super.onDestroy();
	}

	// requests the track of the given day; results arrive in onApiResult
	private void initBeforeDeviceLocations(HolderBean currentHolder, Date date) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		mHisLocList = queryLocList(currentHolder, calendar);
		// The list comes straight from queryLocList, which always returns a new empty list, so
		// here the bottom text is cleared until the reply arrives.
		if (mHisLocList.size() > 0) {
			removeRepeatAndDisplayLocations(mHisLocList);
			setBottomTextValue(mHisLocList.get(mHisLocList.size() - 1));
		} else {
			setBottomTextValue(null);
		}
	}

	private void removeRepeatAndDisplayLocations(List<HolderPositionDto> locList) {
		// Cancels the previous task before starting another. Because the field then points at the
		// new task, an old task that is already running sees the mismatch and returns null.
		if (mRemoveRepeatTask != null) {
			mRemoveRepeatTask.cancel(true);
			mRemoveRepeatTask = null;
		}
		mRemoveRepeatTask = new RemoveRepeatTask();
		mRemoveRepeatTask.execute(locList);
	}

	private List<HolderPositionDto> queryLocList(HolderBean holder, Calendar calendar) {
		if (holder == null)
			return new ArrayList<HolderPositionDto>();

		// Sets the time to local midnight. For example, a time of 15:20 on some day gives a start
		// of 00:00:00 that day and an end of 00:00:00 the next day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 00);
		calendar.set(Calendar.SECOND, 00);
		calendar.set(Calendar.MILLISECOND, 000);
		String start = YMDHMS.format(calendar.getTime());
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		String end = YMDHMS.format(calendar.getTime());
		// The tag ++mQueryCount comes back as the object argument of onApiResult, where any reply
		// whose tag is not the latest count is dropped.
		SWHttpApi.getHolderPositionList(this, App.getUser(this).getMobile(), holder.getHolderId(), start, end,
				++mQueryCount);
		return new ArrayList<HolderPositionDto>();
	}

	/**
	 * Returns 0 for today and 1 for any later day. For an earlier day it returns minus the number
	 * of whole days between the two local midnights. For example, a date two days back gives a
	 * difference of 2 × 86,400,000 ms, so the result is -2.
	 */
	private int compareToady(Date date) {
		boolean ret = false;
		Calendar now = GregorianCalendar.getInstance();
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
			return 0;
		}
		if (now.get(Calendar.YEAR) < calendar.get(Calendar.YEAR)) {
			ret = true;
		} else if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
			if (now.get(Calendar.DAY_OF_YEAR) < calendar.get(Calendar.DAY_OF_YEAR)) {
				ret = true;
			}
		}
		if (ret) {
			return 1;
		}
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 00);
		now.set(Calendar.SECOND, 00);
		now.set(Calendar.MILLISECOND, 000);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 00);
		calendar.set(Calendar.SECOND, 00);
		calendar.set(Calendar.MILLISECOND, 000);
		long nowL = now.getTimeInMillis();
		long clenL = calendar.getTimeInMillis();
		long l = nowL - clenL;
		long day = l / (24 * 60 * 60 * 1000);
		return -(int) day;
	}

	@Override
	public void OnItemClick(Date date) {
		int ret = compareToady(date);
		// Accepts today down to 59 days back. A date exactly 60 days ago gives -60 and is ignored,
		// and so is any future date, which gives 1.
		if (ret < 1 && ret > -60) {
			String day = CommonUtils.getNowDateYMD(date);
			String today = CommonUtils.getNowDateYMD(new Date());
			if (day.equals(today)) {
				setTitle(R.string.home_today);
			} else {
				setTitle(CommonUtils.getNowDateYMD(date));
			}
			mDate = date;
			resetMapLocations(date);
		}
	}

	private void resetMapLocations(Date date) {
		initBeforeDeviceLocations(mHolderBean, date);
		// Loading a day rewinds playback to the first point and shows the play icon, since the old
		// indices no longer match the new list.
		mPlayRunnbale.index = 0;
		mPlayRunnbale.isPlay = false;
		mPlayLocBtn.removeCallbacks(mPlayRunnbale);
		mPlayLocBtn.setImageResource(R.drawable.history_play_icon);
		mCalendarView.dismiss();
	}

	private void startPlayHis() {
		if (mHisLocList.size() == 0) {
			ToastUtil.show(this, R.string.home_return_position_empty);
			mMapView.clear();
			return;
		}
		// After a finished run, or when the new list is shorter, playback starts again from the
		// first point.
		if (mPlayRunnbale.index >= mHisLocList.size()) {
			mPlayRunnbale.index = 0;
		}
		// Shows the current point at once; PlayRunnable then reposts itself for each following
		// point.
		mPlayRunnbale.run();
		mPlayLocBtn.setImageResource(R.drawable.history_pause_icon);
	}

	private void pausePlayHis() {
		mPlayRunnbale.clearSelf();
		mPlayLocBtn.setImageResource(R.drawable.history_play_icon);
	}

	private void resetPlayHis() {
		mPlayRunnbale.reset();
	}

	public boolean isHisLine() {
		return AppSetDB.isHisLine(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// reset goes through resetMapLocations, which sets index back to 0 and requests the day
		// again before run is called.
		mPlayRunnbale.index = progress;
		mPlayRunnbale.reset();
		mPlayRunnbale.run();
	}

	@Override
	@OnClick({ R.id.act_abs_tv_title, R.id.act_his_iv_play })
	public void onClick(View v) {
		switch (v.getId()) {
		// The title toggles the calendar popup. The arrow is switched to the top icon while the
		// popup is open, and onDismiss restores it.
		case R.id.act_abs_tv_title:
			if (mCalendarView.isShowing()) {
				mCalendarView.dismiss();
			} else {
				mCalendarView.showAsDropDown(v);
				setTextViewBotDraRight();
			}
			break;
		case R.id.act_his_iv_play:
			if (mPlayRunnbale.isPlay) {
				pausePlayHis();
			} else {
				startPlayHis();
			}
			break;
		default:
			break;
		}
	}

	private void setTextViewTopDraRight() {
		// The drawable is loaded once and given bounds, because setCompoundDrawables draws with
		// the drawable's own bounds.
		if (botDrawable == null) {
			botDrawable = getResources().getDrawable(R.drawable.home_title_arrow_icon);
			botDrawable.setBounds(0, 0, botDrawable.getMinimumWidth(), botDrawable.getMinimumHeight());
		}
		mTitleTv.setCompoundDrawables(null, null, botDrawable, null);
	}

	private void setTextViewBotDraRight() {
		if (topDrawable == null) {
			topDrawable = getResources().getDrawable(R.drawable.home_title_top_icon);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
		}
		mTitleTv.setCompoundDrawables(null, null, topDrawable, null);
	}

	@Override
	public void onApiResult(boolean status, String message, ApiEnum apiEnum, ReturnBean<?> returnBean, Object object) {
		ProgressHUD.dismissProgress(this);
		// A reply to an earlier request (another day, or the same day asked again) is dropped.
		if (apiEnum == ApiEnum.GET_HOLDER_POSITION && !Integer.valueOf(mQueryCount).equals(object)) {
			return;
		}
		// Only GET_HOLDER_POSITION is handled, both on success and on failure; other API results
		// are ignored after the progress dialog closes.
		List<HolderPositionDto> locList = null;
		if (status) {
			switch (apiEnum) {
			case GET_HOLDER_POSITION:
				locList = (List<HolderPositionDto>) returnBean.getObject();
				List<HolderPositionDto> showLocList = new ArrayList<HolderPositionDto>();
				// An empty reply resets the map and text only when no points are held, so points
				// already in mHisLocList stay on screen.
				if (locList.size() == 0) {
					if (mHisLocList.size() == 0) {
						ToastUtil.show(this, R.string.home_return_position_empty);
						mMapView.clear();
						setBottomTextValue(null);
					}
				} else {
					for (HolderPositionDto dto : locList) {
						dto.setHolderID(mHolderBean.getHolderId());
						// Keeps only points strictly inside the latitude and longitude ranges with
						// neither coordinate exactly 0. For example, latitude 0 with longitude
						// 12.5 is dropped.
						if (dto.getLatitude() > -90 && dto.getLatitude() < 90 && dto.getLongitude() > -180
								&& dto.getLongitude() < 180 && dto.getLatitude() != 0 && dto.getLongitude() != 0) {
							showLocList.add(dto);
						}
					}
					if (!isGen2) {
						DBAdapter.addPositions(this, showLocList);
						// Non-Gen2 points are stored and appended to the current list. Gen2 points
						// replace it.
						mHisLocList.addAll(showLocList);
					} else {
						mHisLocList = showLocList;
					}
					removeRepeatAndDisplayLocations(mHisLocList);
					if (mHisLocList.size() > 0) {
						setBottomTextValue(mHisLocList.get(mHisLocList.size() - 1));
					} else {
						setBottomTextValue(null);
					}
				}
				break;
			default:
				break;
			}
		} else {
			switch (apiEnum) {
			case GET_HOLDER_POSITION:
				// On failure, the map is cleared only when no points are held.
				if (mHisLocList != null && mHisLocList.size() == 0) {
					ToastUtil.show(this, R.string.home_return_position_empty);
					mMapView.clear();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 后台复制轨迹点，点数多于 10 时用 Douglas-Peucker 精简后显示
	 */
	class RemoveRepeatTask extends AsyncTask<List<HolderPositionDto>, Integer, List<HolderPositionDto>> {

		@Override
		protected List<HolderPositionDto> doInBackground(List<HolderPositionDto>... params) {
			List<HolderPositionDto> oldLocList = params[0];
			List<HolderPositionDto> newLocList = new ArrayList<HolderPositionDto>();
			HolderPositionDto preDto = null;
			for (HolderPositionDto dto : oldLocList) {
				// Stops early once a newer task has replaced this one; the null result makes
				// onPostExecute do nothing.
				if (mRemoveRepeatTask != this) {
					return null;
				}
				// Each point is appended to newLocList in both branches, so the result keeps every
				// input point in order.
				if (preDto == null || "0".equals(dto.getLocationMode())) {
					newLocList.add(dto);
				} else {
					LatLng latlng1 = new LatLng(dto.getLatitude(), dto.getLongitude());
					LatLng latlng2 = new LatLng(preDto.getLatitude(), preDto.getLongitude());
					double distance = getDistance(latlng1, latlng2);
					newLocList.add(dto);
				}
				preDto = dto;
			}
			return newLocList;
		}

		@Override
		protected void onPostExecute(List<HolderPositionDto> newLocList) {
			// Drops the result when the activity is finishing, when a newer task has replaced this
			// one, or when the loop stopped early.
			if (isFinishing() || mRemoveRepeatTask != this || newLocList == null) {
				return;
			}
			// Douglas-Peucker thinning starts at 11 points; a track of 10 or fewer points is drawn
			// unchanged.
			if (newLocList.size() > 10) {
				mHisLocList = DouglasPeuckerUtil.getFilterList(newLocList);
			} else {
				mHisLocList = newLocList;
			}
			// Draws every point (SHOW_ALL_POSITION) instead of a single one.
			mMapView.setHistoryPositions(mHolderBean, false, mHisLocList, true, HistoryLocActivity.this,
					SHOW_ALL_POSITION);
		}
	}

	/**
	 * Plays the track by showing one point, advancing index and posting itself again on the play
	 * button after PLAY_LOC_DELAY. isPlay tells onClick whether a press should pause or start.
	 */
	class PlayRunnable implements Runnable {
		int index;
		boolean isPlay;

		@Override
		public void run() {
			isPlay = true;
			// isPlay is set before this check, so a null list leaves the state as playing while
			// posting nothing.
			if (mHisLocList == null) {
				return;
			}
			if (index < mHisLocList.size()) {
				SHOW_SINGLE_POSITION = index;
				mMapView.setHistoryPositions(mHolderBean, true, mHisLocList, true, HistoryLocActivity.this,
						SHOW_SINGLE_POSITION);
				setBottomTextValue(mHisLocList.get(index));
				index++;
				// Posting through the view keeps every step on the UI thread, and removeCallbacks
				// on the same view cancels the pending step.
				mPlayLocBtn.postDelayed(this, PLAY_LOC_DELAY);
			} else {
				// After the last point, reset runs resetMapLocations, which rewinds to the first
				// point, shows the play icon and fetches the day again.
				resetPlayHis();
				ToastUtil.show(HistoryLocActivity.this, R.string.home_player_finish);
			}
			LogUtils.i("mPlayRunnbale.index == " + mPlayRunnbale.index);
		}

		public void reset() {
			// Cancels a pending step before resetMapLocations clears and reloads the list.
			mPlayLocBtn.removeCallbacks(this);
			isPlay = false;
			resetMapLocations(mDate);
		}

		/**
		 * Pauses without touching index, so startPlayHis resumes from the next unshown point.
		 */
		public void clearSelf() {
			mPlayLocBtn.removeCallbacks(this);
			isPlay = false;
			mPlayRunnbale.isPlay = false;
			mPlayLocBtn.removeCallbacks(mPlayRunnbale);
			mPlayLocBtn.setImageResource(R.drawable.history_play_icon);
			mCalendarView.dismiss();
		}
	}

	private void setBottomTextValue(HolderPositionDto data) {
		// Recorded before any lookup starts, so a slower Geocoder reply for an earlier point
		// cannot overwrite this one.
		mAddressTarget = data;
		if (data != null) {
			if (data.getAddress() == null || data.getAddress().length() == 0) {
				setShowGeocoderAdress(mTvAdress, data);
			} else {
				mTvAdress.setText(data.getAddress());
			}
			String modeText;
			// Mode "0" and "1" each have their own label; any other value uses the Wi-Fi label.
			if (data.getLocationMode().equals("0")) {
				modeText = getString(R.string.location_jqdw);
			} else if (data.getLocationMode().equals("1")) {
				modeText = getString(R.string.location_mhdw);
			} else {
				modeText = getString(R.string.location_wifi);
			}
			// CommonUtils.setTextView fills in the point's time first, and the mode label is then
			// appended after a space.
			CommonUtils.setTextView(mTvLocation, data.getDate(), this);
			mTvLocation.setText(mTvLocation.getText().toString() + " " + modeText);
		} else {
			mTvAdress.setText(R.string.map_no_adress);
			mTvLocation.setText(R.string.map_no_battery);
		}
	}

	@Override
	public void onClickPos(HolderPositionDto dto) {
		// Callback from the map view with a position, whose address and time are shown below.
		setBottomTextValue(dto);
	}

	@Override
	public void onDismiss() {
		setTextViewTopDraRight();
	}

	/**
	 * Returns the distance in metres, which Location.distanceBetween writes into results[0].
	 */
	public static double getDistance(LatLng latLng1, LatLng latLng2) {
		float[] results = new float[1];
		Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, results);
		return results[0];
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void setShowGeocoderAdress(final TextView view, final HolderPositionDto data) {
		// A one-element array lets the inner runnables write the text that the UI runnable reads.
		final String[] mFinalAddressText = { "" };
		// Uses the same coordinate check as onApiResult; points outside it keep whatever text the
		// address view already shows.
		if (data.getLatitude() > -90 && data.getLatitude() < 90 && data.getLongitude() > -180
				&& data.getLongitude() < 180 && data.getLatitude() != 0 && data.getLongitude() != 0) {
			// The Geocoder lookup runs on a plain background thread because getFromLocation
			// blocks.
			new Thread(new Runnable() {
				public void run() {

					try {
						Geocoder gc = new Geocoder(HistoryLocActivity.this);
						List<Address> addresses = gc.getFromLocation(data.getLatitude(), data.getLongitude(), 1);
						if ((addresses != null) && (!addresses.isEmpty())) {
							Address address = addresses.get(0);
							String addressLine = "";

							// Joins every address line of the first match, with a newline between
							// lines.
							for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
								addressLine = addressLine + (i == 0 ? address.getAddressLine(i)
										: new StringBuilder().append("\n").append(address.getAddressLine(i))
												.toString());
							}

							mFinalAddressText[0] += addressLine;

							// Views must be changed on the UI thread. The identity check skips the
							// text when setBottomTextValue has since been called with another
							// point.
							HistoryLocActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									if (mAddressTarget == data) {
										view.setText(mFinalAddressText[0]);
									}
								}
							});
						}
					} catch (Exception localException) {
					}
				}
			}).start();
		}
	}

}
