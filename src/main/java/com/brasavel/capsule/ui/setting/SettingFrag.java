/*
 * Builds the settings tab for the selected holder. It shows a header with the avatar and nickname,
 * a few fixed rows, and a grid of shortcuts whose entries depend on the holder's device type and
 * admin flag. The holder comes from the newInstance arguments and is replaced through onUpdate.
 * Both paths end in lazyLoad, which fills the views only after onCreateView has injected them and
 * the fragment is visible. setViewContent then rebuilds the grid through MenuAdapter.updateMenu.
 * Taps open the matching activities with the holder and user as extras, and taps that need a
 * holder open AddCapsuleActivity when none is set.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.HolderQRActivity;
import com.brasavel.capsule.ui.setting.watch.LocationModeActivity;
import com.brasavel.capsule.ui.setting.watch.ModifyBabyInfoActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.VolumeListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSettingActivity;
import com.brasavel.capsule.ui.setting.watch.WiFiSettingActivity;
import com.brasavel.utils.PicassoUtils;
import com.brasavel.utils.Utility;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.textview.SuperTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingFrag extends LazyFragment implements
		MainTabActivity.UpdateAble, View.OnClickListener {

	private static final String TAG = "SettingFrag";
	public static final int ADD_REQUEST_CODE = 2;

	private User currentUser;
	private HolderBean currentHolder;

	@ViewInject(R.id.stvAboutWatch)
	private SuperTextView stvAboutWatch;
	@ViewInject(R.id.stvWatchSetting)
	private SuperTextView stvWatchSetting;
	@ViewInject(R.id.stvAddWatch)
	private SuperTextView stvAddWatch;

	@ViewInject(R.id.ivHolderAvatar)
	private CircleImageView holderAvatar;
	@ViewInject(R.id.tvHolderNickname)
	private TextView tvHolderNickname;
	@ViewInject(R.id.ivMaskingLayer)
	private View ivMaskingLayer;
	@ViewInject(R.id.gvMenus)
	private GridView gvMenus;

	private MenuAdapter mMenuAdapter;

	private View mRootView;
	private Context mContext;
	/**
	 * Set to true only after onCreateView has injected every view and created the adapter, and
	 * lazyLoad touches no view before then.
	 */
	public boolean isPrepared;

	public boolean isPrepared() {
		return isPrepared;
	}

	/**
	 * The new holder is stored first, so the guarded lazyLoad shows it now if the views are ready
	 * and visible, or a later passing lazyLoad shows it.
	 */
	@Override
	public void onUpdate(HolderBean holder) {
		currentHolder = holder;
		lazyLoad();
	}

	public static SettingFrag newInstance(HolderBean bean) {
		SettingFrag frag = new SettingFrag();
		Bundle data = new Bundle();
		data.putSerializable("current_holder", bean);
		frag.setArguments(data);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		Bundle bundle = getArguments();
		currentHolder = (HolderBean) bundle.getSerializable("current_holder");
		// newInstance puts only current_holder into the arguments, so a fragment built through it
		// keeps currentUser null and passes that null along as the current_user extra.
		currentUser = (User) bundle.getSerializable("current_user");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.frag_setting, container, false);
		// The @ViewInject fields stay null until this call, so it must come before the label setup
		// below.
		ViewUtils.inject(this, mRootView);

		// Device type "37" gets its own labels and a hidden watch-setting row. setViewContent,
		// reached through the lazyLoad below, sets that row's visibility again from the admin and
		// device checks.
		if (currentHolder != null
				&& "37".equals(currentHolder.getDevicetype())) {
			stvAboutWatch.setLeftString(getString(R.string.about_k01s));
			stvWatchSetting.setVisibility(View.GONE);
			stvAddWatch.setLeftString(getString(R.string.add_k01s));
		} else {
			stvAboutWatch.setLeftString(getString(R.string.about_watch));
			stvWatchSetting.setVisibility(View.VISIBLE);
			stvAddWatch.setLeftString(getString(R.string.add_monitor));
		}

		mMenuAdapter = new MenuAdapter();
		gvMenus.setAdapter(mMenuAdapter);

		isPrepared = true;
		lazyLoad();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Both isPrepared and the inherited isVisible flag must be true, otherwise the call does
	 * nothing and the views keep their previous content.
	 */
	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible) {
			return;
		}
		setViewContent();
	}

	@Override
	public void onDestroyView() {
		// The fragment keeps its reference to mRootView, so the view is detached from its parent
		// container before the base teardown runs.
		ViewGroup p = (ViewGroup) mRootView.getParent();
		if (p != null) {
			p.removeView(mRootView);
		}
		super.onDestroyView();
	}

	@SuppressWarnings("deprecation")
	private void setViewContent() {
		// Without a holder, the header gets an empty nickname and the avatar_2_def drawable, and
		// isMain stays false, which also hides the watch-setting row.
		String avatar = "", nickname = "";
		boolean isMain = false;
		int sex = R.drawable.avatar_2_def;
		if (currentHolder != null) {
			avatar = currentHolder.getFullAvatar();
			nickname = currentHolder.getHolderName();
			isMain = currentHolder.isAdmin();

			// K7 baby devices always get avatar_2_def. Otherwise a null sex gives avatar_1_def,
			// and isBoy picks between the boy and girl drawables. For example, a non-K7 holder
			// with a sex and isBoy false gets avatar_1_holder_girl.
			if (currentHolder != null
					&& (App.isBabyK7(currentHolder.getDevicetype()))) {
				sex = R.drawable.avatar_2_def;
			} else {
				if (null == currentHolder.getSex()) {
					sex = R.drawable.avatar_1_def;
				} else {
					if (currentHolder.isBoy()) {
						sex = R.drawable.avatar_1_holder_boy;
					} else {
						sex = R.drawable.avatar_1_holder_girl;
					}
				}
			}
		}

		PicassoUtils.LoadImage(mContext, avatar, holderAvatar, sex, sex, sex);
		tvHolderNickname.setText(nickname);

		mMenuAdapter.updateMenu(currentHolder);
		// The row is shown only for an admin of a holder whose device type App.isAndroidDevice
		// rejects; every other case, including no holder, hides it.
		stvWatchSetting
				.setVisibility(isMain
						&& (currentHolder != null && !App
								.isAndroidDevice(currentHolder.getDevicetype())) ? View.VISIBLE
						: View.GONE);
	}

	@Override
	@OnClick({ R.id.set_frag_base_info, R.id.stvSysSetting,
			R.id.stvAboutWatch, R.id.stvWatchSetting, R.id.stvAddWatch })
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.set_frag_base_info:
			if (checkHolderNull()) {
				return;
			}
			intent = new Intent(mContext, ModifyBabyInfoActivity.class);
			intent.putExtra("current_holder", currentHolder);
			startActivity(intent);
			break;
		case R.id.stvSysSetting:
			intent = new Intent(mContext, SystemSettingsActivity.class);
			// The extra named isHavePhoneNumber carries the holder's device type string, or null
			// without a holder, and SystemSettingsActivity forwards it to UserInfoActivity as
			// isHave.
			intent.putExtra("isHavePhoneNumber",
					currentHolder != null ? currentHolder.getDevicetype() : null);
			startActivity(intent);
			break;
		case R.id.stvAboutWatch:
			if (checkHolderNull()) {
				return;
			}
			intent = new Intent(mContext, HolderQRActivity.class);
			intent.putExtra("current_holder", currentHolder);
			intent.putExtra("current_user", currentUser);
			startActivity(intent);
			break;
		case R.id.stvWatchSetting:
			if (checkHolderNull()) {
				return;
			}
			intent = new Intent(mContext, WatchSettingActivity.class);
			intent.putExtra("current_holder", currentHolder);
			intent.putExtra("current_user", currentUser);
			startActivity(intent);
			break;
		case R.id.stvAddWatch:
			intent = new Intent(mContext, AddCapsuleActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * When no holder is set, this opens AddCapsuleActivity and returns true so the caller stops.
	 * With a holder it returns false and has no side effect.
	 */
	private boolean checkHolderNull() {
		if (currentHolder == null) {
			startActivity(new Intent(getActivity(), AddCapsuleActivity.class));
			return true;
		}
		return false;
	}

	/**
	 * One grid entry holds a label id, an icon id and an optional target, which is either an
	 * activity class or a runnable. Entries built from the two ids alone have no target and serve
	 * as the placeholders shown without a holder.
	 */
	private class MenuItem implements View.OnClickListener {

		/**
		 * string also becomes the cell's tag in getView, and onClick reads it back from there.
		 */
		private int string, drawable;

		private Class<? extends Activity> activity;

		private Runnable runnable;

		public MenuItem(int stringId, int drawableId,
				Class<? extends Activity> activity) {
			this.string = stringId;
			this.drawable = drawableId;
			this.activity = activity;
		}

		public MenuItem(int stringId, int drawableId, Runnable runnable) {
			this.string = stringId;
			this.drawable = drawableId;
			this.runnable = runnable;
		}

		public MenuItem(int stringId, int drawableId) {
			this.string = stringId;
			this.drawable = drawableId;
		}

		@Override
		public void onClick(View v) {
			// This runs first, so tapping any entry while no holder is set, placeholders included,
			// opens AddCapsuleActivity instead.
			if (checkHolderNull()) {
				return;
			}

			Context mContext = v.getContext();

			if (activity != null) {
				Intent i = new Intent(mContext, activity);
				// Two entries open WatchSetTimeRangeActivity, and the label id stored as the
				// view's tag picks the type extra. For example, the cell tagged
				// R.string.focus_time sends type 1, and the disbale_when_in_class cell sends type
				// 0.
				if (activity == WatchSetTimeRangeActivity.class) {
					if ((Integer) (v.getTag()) == R.string.disbale_when_in_class) {
						i.putExtra("type", 0);
					} else if ((Integer) (v.getTag()) == R.string.focus_time) {
						i.putExtra("type", 1);
					}
				}
				i.putExtra("current_holder", currentHolder);
				i.putExtra("current_user", currentUser);

				mContext.startActivity(i);
			} else if (runnable != null) {
				runnable.run();
			}
		}

	}

	private class MenuAdapter extends BaseAdapter {

		private List<MenuItem> mItemList = new ArrayList<MenuItem>();
		/**
		 * This is the height of the cell bound at position 0. Padding cells reuse it so the last
		 * row lines up.
		 */
		private int itemHeight;

		@Override
		public int getCount() {
			// The item count is rounded up to a multiple of three, and the extra positions become
			// padding cells. For example, 7 items give (7+2)/3*3 = 9 cells, two of them padding, 6
			// items give 6, and 0 items give 0.
			return (mItemList.size() + 2) / 3 * 3;
		}

		@Override
		public MenuItem getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.griditem_set_frag_menu, null);
			}
			// The inflated item layout is used directly as a TextView, so its root must be one.
			TextView mGridView = (TextView) convertView;

			if (position == 0) {
				itemHeight = convertView.getMeasuredHeight();
			}

			// Both branches reset the text, icon, background, click state and listener, because
			// convertView may be a recycled cell of the other kind.
			if (position < mItemList.size()) {
				MenuItem mItem = getItem(position);
				mGridView.setTag(mItem.string);
				mGridView.setText(mItem.string);
				mGridView
						.setCompoundDrawablesWithIntrinsicBounds(0,
								mItem.drawable, 0, 0);
				mGridView
						.setBackgroundResource(R.drawable.menu_family_member_items);
				mGridView.setClickable(true);
				mGridView.setOnClickListener(mItem);
			} else {
				// padding cells that fill up the last row
				mGridView.setText("");
				mGridView.setBackgroundColor(Color.WHITE);
				mGridView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
				mGridView.setClickable(false);
				mGridView.setOnClickListener(null);
			}

			return mGridView;
		}

		/**
		 * Rebuilds the entries in grid order from the holder's device type and admin flag. The
		 * admin checks read currentHolder, which setViewContent passes in as bean.
		 */
		public void updateMenu(HolderBean bean) {
			mItemList.clear();

			if (bean != null) {
				String deviceType = bean.getDevicetype();
				// For the family-members entry, Gen1 devices and type "9" use the Gen1 screen, and
				// type "8" uses the combined member and family-number screen. Other types use the
				// Gen2 screen, except "21" and "36", which get no such entry.
				if (App.isGen1(deviceType) || "9".equals(deviceType)) {
					mItemList.add(new MenuItem(R.string.family_members,
							R.drawable.icon_set_frag_family,
							FollowMember4Gen1Activity.class));
				} else if ("8".equals(deviceType)) {
					mItemList.add(new MenuItem(R.string.family_members,
							R.drawable.icon_set_frag_family,
							FollowMemberAndFamilyNumberActivity.class));
				} else {
					if (!("21".equals(deviceType) || "36".equals(deviceType))) {
						mItemList.add(new MenuItem(R.string.family_members,
								R.drawable.icon_set_frag_family,
								FollowMember4Gen2Activity.class));
					}
				}
				mItemList.add(new MenuItem(R.string.set_frag_his_location,
						R.drawable.icon_set_frag_his_location,
						HistoryLocActivity.class));

				if (App.hasAlarm(deviceType)) {
					mItemList.add(new MenuItem(R.string.clock_setting,
							R.drawable.icon_set_frag_clock,
							ClockListActivity.class));
				}

				if (App.hasContacts(deviceType)) {
					mItemList.add(new MenuItem(R.string.sos_set,
							R.drawable.icon_set_frag_sos_number,
							FamilyNumberActivity.class));
				}

				if (App.hasTrackingMode(deviceType)) {
					mItemList.add(new MenuItem(
							R.string.set_frag_positioning_mode,
							R.drawable.icon_set_frag_location_mode,
							LocationModeActivity.class));
				}

				// Non-admins of type "8" get focus_time here, and admins get it in the next block,
				// so no holder gets it twice.
				if ("8".equals(deviceType) && !currentHolder.isAdmin()) {
					mItemList.add(new MenuItem(R.string.focus_time,
							R.drawable.icon_set_frag_specialtime,
							WatchSetTimeRangeActivity.class));
				}

				if (currentHolder.isAdmin()) {
					mItemList.add(new MenuItem(R.string.focus_time,
							R.drawable.icon_set_frag_specialtime,
							WatchSetTimeRangeActivity.class));
					mItemList.add(new MenuItem(R.string.disbale_when_in_class,
							R.drawable.icon_set_frag_class,
							WatchSetTimeRangeActivity.class));
					mItemList.add(new MenuItem(R.string.remote_operation,
							R.drawable.remote_turn_off, RemoteOperationActivity.class));
					mItemList.add(new MenuItem(R.string.trunoff_or_trunon,
							R.drawable.remote_restar, SetTurnOffTimeActivity.class));
				}

				mItemList.add(new MenuItem(R.string.security_setting,
						R.drawable.icon_set_frag_safe_area,
						SecurityZoneListActivity.class));

				if (currentHolder.isAdmin()) {
					if (App.hasFriends(deviceType)) {
						mItemList.add(new MenuItem(R.string.watch_friend,
								R.drawable.icon_set_frag_find_watch,
								WatchFriendActivity.class));
					}

					// Volume goes to types 18, 25, 24 and 26, and Wi-Fi goes to 18, 25, 31 and 24.
					// For example, an admin of type "31" sees Wi-Fi without volume, and one of
					// type "26" sees volume without Wi-Fi.
					if ("18".equals(deviceType) || "25".equals(deviceType)
							|| "31".equals(deviceType)
							|| "24".equals(deviceType)
							|| "26".equals(currentHolder.getDevicetype())) {
						if (!"31".equals(deviceType)) {
							mItemList.add(new MenuItem(R.string.volume,
									R.drawable.icon_set_volume,
									VolumeListActivity.class));
						}

						if (!"26".equals(currentHolder.getDevicetype())) {
							mItemList
									.add(new MenuItem(R.string.wifi_setting,
											R.drawable.icon_set_frag_wifi,
											WiFiSettingActivity.class));
						}
					}

				}
			} else {
				// Without a holder, six placeholder entries with no targets fill exactly two rows
				// with no padding, and tapping any of them leads to AddCapsuleActivity through
				// checkHolderNull.
				mItemList.add(new MenuItem(R.string.family_members,
						R.drawable.icon_set_frag_family));
				mItemList.add(new MenuItem(R.string.security_setting,
						R.drawable.icon_set_frag_safe_area));
				mItemList.add(new MenuItem(R.string.set_frag_his_location,
						R.drawable.icon_set_frag_his_location));
				mItemList.add(new MenuItem(R.string.watch_friend,
						R.drawable.icon_set_frag_find_watch));

				mItemList.add(new MenuItem(R.string.clock_setting,
						R.drawable.icon_set_frag_clock));

				mItemList.add(new MenuItem(R.string.disbale_when_in_class,
						R.drawable.icon_set_frag_class));
			}

			// The grid height is recomputed from the new items, together with the masking layer,
			// before the adapter notifies its views.
			Utility.setGridViewHeightBasedOnChildren(gvMenus, ivMaskingLayer);
			notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing until the views are injected. For device types other than "37", it leaves the
	 * stvWatchSetting visibility as setViewContent last set it.
	 */
	public void setTrackSettingFragmentTextview() {
		if (stvAboutWatch != null) {
			if (currentHolder != null
					&& "37".equals(currentHolder.getDevicetype())) {
				stvAboutWatch.setLeftString(getString(R.string.about_k01s));
				stvWatchSetting.setVisibility(View.GONE);
				stvAddWatch.setLeftString(getString(R.string.add_k01s));
			} else {
				stvAboutWatch.setLeftString(getString(R.string.about_watch));
				stvAddWatch.setLeftString(getString(R.string.add_monitor));
			}
		}
	}

	@Override
	public int getTitleRes() {
		return R.string.Setting;
	}

}
