/*
 * Shows the family (SOS) numbers of a watch holder, loaded from the server, and lets an admin add,
 * edit or delete entries, assign an entry to SOS slot 1 or 2, or cancel a follower. onCreate reads
 * the user and holder from the intent extras, builds the list and dialogs, then requests the list.
 * Every server reply comes back through onStart and onApiResult, which refresh the list or patch
 * it in place. A swipe-menu press or a row tap stores the chosen entry and its position in shared
 * fields. The dialog buttons later read those fields, so a dialog acts on the last entry picked.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 亲情号码
 */
public class FamilyNumberActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.listView)
	private SwipeMenuListView contactListView;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;

	private Button btSetSOSNumber1;
	private Button btSetSOSNumber2;

	private SOSAdapter mAdapter;
	/**
	 * Set by a swipe-menu press or a row tap, and read by the delete, slot and cancel-attention
	 * dialogs.
	 */
	private SOSNumberBean currentSelectedItem;
	/**
	 * The add and edit request codes both cause a full list reload in onActivityResult.
	 */
	private final int REQUEST_CODE_ADD_CONTACT = 2;
	private final int REQUEST_CODE_EDIT_CONTACT = 4;
	private HolderBean currentHolder = null;

	/**
	 * Backing list read directly by SOSAdapter. It is also trimmed in place after a successful
	 * delete.
	 */
	private List<SOSNumberBean> sosContactList = new ArrayList<SOSNumberBean>();
	private User currentUser;
	private Dialog setNumberDialog;
	private CustomAlertDialog callTipsDialog;
	private CustomAlertDialog deleteDialog;
	private MessageDialog cancelAttentionDialog;
	/**
	 * -1 means no row picked. A delete reply removes a row only when this is above -1.
	 */
	private int currentSeletedItemPosition = -1;
	/**
	 * For this device kind, slot badges are hidden and row taps do not open the slot dialog.
	 */
	private boolean isCandy = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.currentUser = (User) getIntent().getSerializableExtra(
				"current_user");
		// Without a user the screen leaves for login before any layout is set. Because of that,
		// currentHolder stays null and the later guards on it return early.
		if (currentUser == null) {
			App.exitToLogin(this);
			return;
		}

		this.currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		// Without a holder the user is sent to the add screen instead.
		if (this.currentHolder == null) {
			startActivity(new Intent(this, AddCapsuleActivity.class));
			finish();
			return;
		}
		// Only admins get the add icon in the title bar. Its click reaches onClick as
		// act_abs_btn_right.
		if (currentHolder.isAdmin()) {
			setContentViewWithRightImg(R.layout.act_sos_contact,
					R.string.sos_set, R.drawable.bg_add_security_zone, this,
					true);
		} else {
			setContentView(R.layout.act_sos_contact, R.string.sos_set, true);
		}
		ViewUtils.inject(this);
		isCandy = App.isCandy(currentHolder.getDevicetype());
		initListView();
		initDialog();
		// The reply arrives in onApiResult as GET_SOSNUMBERLIST.
		SWHttpApi.getSOSNumberList(this, currentHolder.getHolderId());
	}

	private void initListView() {
		mAdapter = new SOSAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The view type comes from SOSAdapter.getItemViewType. Type 0 gets an edit item
				// and type 1 gets a delete item. Any other value gets no menu items.
				switch (menu.getViewType()) {
				case 0:
					SwipeMenuItem item1 = new SwipeMenuItem(
							getApplicationContext());
					item1.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
							0xCE)));
					// The width is given as 100 dp and converted to pixels for the screen density.
					item1.setWidth(CommonUtils.dip2px(FamilyNumberActivity.this,
							100));
					item1.setTitle(R.string.edit_member);
					item1.setTitleSize(18);
					item1.setTitleColor(Color.WHITE);
					menu.addRightMenuItem(item1);
					break;
				case 1:
					SwipeMenuItem item2 = new SwipeMenuItem(
							getApplicationContext());
					item2.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
							0x25)));
					item2.setWidth(CommonUtils.dip2px(FamilyNumberActivity.this,
							90));
					item2.setTitle(R.string.sos_number_delete);
					item2.setTitleSize(18);
					item2.setTitleColor(Color.WHITE);
					menu.addRightMenuItem(item2);
					break;
				}
			}
		};
		contactListView.setAdapter(mAdapter);
		// Non-admins get neither a swipe menu nor row taps.
		if (currentHolder.isAdmin()) {
			contactListView.setMenuCreator(creator);
			contactListView
					.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(int position,
								boolean radio, SwipeMenu menu, SwipeMenuItem item) {
							currentSelectedItem = mAdapter.getItem(position);
							if (currentSelectedItem == null) {
								return false;
							}
							currentSeletedItemPosition = position;

							// The menu type decides the action. An edit sends the current name and
							// number to AddFamilyNumberActivity, and an OK result reloads the
							// list.
							if (menu.getViewType() == 0) {
								Intent i = new Intent(
										FamilyNumberActivity.this,
										AddFamilyNumberActivity.class);
								i.putExtra("name",
										currentSelectedItem.getName());
								i.putExtra("phonenumber",
										currentSelectedItem.getMobile());
								FamilyNumberActivity.this.startActivityForResult(i,
										REQUEST_CODE_EDIT_CONTACT);
							} else {
								// Origin 0 asks to delete the number, and origin 2 asks to cancel
								// the follow. Origin 1 does nothing here.
								switch (currentSelectedItem.getOrigin()) {
								case 0:
									deleteDialog.show();
									break;
								case 1:

									break;
								case 2:
									cancelAttentionDialog.show();
									break;
								}
							}
							return false;
						}
					});

			if (!isCandy) {
				contactListView.setOnItemClickListener(mAdapter);
			}
		}
	}

	private void initDialog() {
		initSOSnumberDialog();
		initCancelAttentionDialog();
		deleteDialog = new CustomAlertDialog(this) {

			@Override
			public void onRightBtnClick() {
				if (currentSelectedItem == null) {
					return;
				}
				// The id is sent as a string. On success, onApiResult drops the row at
				// currentSeletedItemPosition without reloading.
				SWHttpApi.deleteSOSNumber(FamilyNumberActivity.this,
						String.valueOf(currentSelectedItem.getFamilyNumberId()));
			}
		};
		deleteDialog.setCusTitle(R.string.confirm_Delete)
				.setMsg(R.string.delete_familiarity_number_tips)
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.sos_number_delete);

		callTipsDialog = new CustomAlertDialog(this);
		// This tips dialog has only the right-hand button.
		callTipsDialog.setLeftButtonVisible(false);
		callTipsDialog.setCusTitle(R.string.tips)
				.setMsg(R.string.could_not_get_through_watch)
				.setRightBtnText(R.string.i_see);
	}

	private void initSOSnumberDialog() {
		setNumberDialog = new Dialog(this, R.style.dw_dialog);
		setNumberDialog.setContentView(R.layout.dialog_sos_set);
		btSetSOSNumber1 = (Button) setNumberDialog
				.findViewById(R.id.btn_set_sos1);
		btSetSOSNumber2 = (Button) setNumberDialog
				.findViewById(R.id.btn_set_sos2);

		btSetSOSNumber1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectedItem == null) {
					return;
				}
				// The SMS text joins the user's mobile, ",u_sms_phone,", the slot index, "@" and
				// the contact's mobile. For slot 1 it reads <user mobile>,u_sms_phone,1@<contact
				// mobile>.
				int sosIndex = 1;
				String message = currentUser.getMobile() + ",u_sms_phone,"
						+ sosIndex + "@" + currentSelectedItem.getMobile();
				SWHttpApi.setSOSNumberIndex(FamilyNumberActivity.this,
						currentSelectedItem.getFamilyNumberId(), sosIndex,
						message);
				setNumberDialog.dismiss();
			}
		});
		btSetSOSNumber2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectedItem == null) {
					return;
				}
				// Same as the slot 1 handler, except the slot index is 2.
				int sosIndex = 2;
				String message = currentUser.getMobile() + ",u_sms_phone,"
						+ sosIndex + "@" + currentSelectedItem.getMobile();
				SWHttpApi.setSOSNumberIndex(FamilyNumberActivity.this,
						currentSelectedItem.getFamilyNumberId(), sosIndex,
						message);
				setNumberDialog.dismiss();
			}
		});
	}

	private void initCancelAttentionDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_cancel_attention, null);
		final Button btnClose = (Button) view.findViewById(R.id.btn_sbgg);
		Button btnAdd = (Button) view.findViewById(R.id.btn_add);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
		tvTitle.setText(R.string.cancel_focused);
		tvMessage.setText(R.string.sos_attention_after);

		cancelAttentionDialog = new MessageDialog(this, R.style.dw_dialog, view);

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request uses the holder id, the picked contact's mobile and the current
				// user's id. A success reloads the list.
				SWHttpApi.admincancelAttention(FamilyNumberActivity.this,
						currentHolder.getHolderId(),
						currentSelectedItem.getMobile(),
						currentUser.getId());
				cancelAttentionDialog.dismiss();
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelAttentionDialog.dismiss();
			}
		});
	}

	@Override
	public void onStart(ApiEnum item, Object tag) {
		// Cancelling a follow shows its own progress text. Every other call shows the generic
		// loading text.
		switch (item) {
		case DEL_ATTENTION:
			ProgressHUD.showProgress(this, R.string.canceling);
			break;
		default:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		}
	}

	@OnClick({ R.id.act_abs_btn_right, R.id.tv_call_tips })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// The list is capped at 20 entries. At the cap, a toast is shown and the add screen is
			// not opened.
			if (sosContactList != null && sosContactList.size() >= 20) {
				ToastUtil.show(FamilyNumberActivity.this,
						R.string.sos_list_max);
			} else {
				startActivityForResult(new Intent(this,
						AddFamilyNumberActivity.class), REQUEST_CODE_ADD_CONTACT);
			}
			break;
		case R.id.tv_call_tips:
			callTipsDialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This guards the case where onCreate returned early without a holder.
		if (currentHolder == null) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);

		// Both add and edit reload the whole list from the server instead of patching it locally.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_CONTACT:
			case REQUEST_CODE_EDIT_CONTACT:
				SWHttpApi.getSOSNumberList(this, currentHolder.getHolderId());
				break;
			}
		}
	}

	private class SOSAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its views once and stores them in a ViewHolder tag. A recycled
			// row reuses them.
			if (convertView == null) {
				convertView = LayoutInflater.from(FamilyNumberActivity.this)
						.inflate(R.layout.listitem_sos_number, null);
				holder = new ViewHolder();
				holder.iv_isnumber = (Button) convertView
						.findViewById(R.id.iv_isnumber);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_number = (TextView) convertView
						.findViewById(R.id.tv_number);
				holder.tv_admin = convertView.findViewById(R.id.tv_admin);
				holder.iv_attention = (ImageView) convertView
						.findViewById(R.id.iv_attention);
				holder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SOSNumberBean item = sosContactList.get(position);
			// Sort 1 shows the slot 1 badge, and any other non-zero sort shows the slot 2 badge.
			// Sort 0 hides the badge.
			if (!isCandy && item.getSort() != 0) {
				holder.iv_isnumber.setVisibility(View.VISIBLE);
				holder.iv_isnumber
						.setBackgroundResource(item.getSort() == 1 ? R.drawable.bg_family_number1
								: R.drawable.bg_family_number2);
			} else {
				holder.iv_isnumber.setVisibility(View.GONE);
			}
			// Origin 1 shows the admin label, origin 2 shows the follow icon, and any other origin
			// shows neither.
			if (item.getOrigin() == 1) {
				holder.iv_attention.setVisibility(View.GONE);
				holder.tv_admin.setVisibility(View.VISIBLE);
			} else if (item.getOrigin() == 2) {
				holder.iv_attention.setVisibility(View.VISIBLE);
				holder.tv_admin.setVisibility(View.GONE);
			} else {
				holder.iv_attention.setVisibility(View.GONE);
				holder.tv_admin.setVisibility(View.GONE);
			}
			// The relation text is turned into an icon index, with 4 passed as the fallback. "2"
			// selects HEAD_ICONS[2]. An index above 4 leaves the head image as it was.
			int imgIndex = StringUtil.toInt(item.getRelation(), 4);
			if (imgIndex <= 4) {
				holder.iv_head
						.setImageResource(RelationActivity.HEAD_ICONS[imgIndex]);
			}

			holder.tv_name.setText(item.getName());
			holder.tv_number.setText(item.getMobile());
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			currentSelectedItem = getItem(position);
			if (isCandy || currentSelectedItem == null) {
				return;
			}
			currentSeletedItemPosition = position;
			// The button for the slot the entry already holds is disabled. Sort 1 leaves only slot
			// 2 enabled, and sort 0 enables both. Other sort values keep the states from the last
			// tap.
			switch (currentSelectedItem.getSort()) {
			case 0:
				btSetSOSNumber1.setEnabled(true);
				btSetSOSNumber2.setEnabled(true);
				break;
			case 1:
				btSetSOSNumber1.setEnabled(false);
				btSetSOSNumber2.setEnabled(true);
				break;
			case 2:
				btSetSOSNumber1.setEnabled(true);
				btSetSOSNumber2.setEnabled(false);
				break;
			}
			setNumberDialog.show();

		}

		public void update(List<SOSNumberBean> list) {
			// The old rows are cleared first, so an empty or null reply leaves the backing list
			// empty.
			sosContactList.clear();
			if (list == null || list.isEmpty()) {
				return;
			}
			sosContactList.addAll(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sosContactList.size();
		}

		@Override
		public SOSNumberBean getItem(int position) {
			return sosContactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// This must cover every type the swipe menu handles. getItemViewType returns 0 or 1
			// for menu entries.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			SOSNumberBean item = getItem(position);
			int origin = -1;
			if (item != null) {
				origin = item.getOrigin();
			}
			// A device type of "2" with origin 1 gives type 0, the edit menu. Origin 0 or 2 gives
			// type 1, the delete menu. Origin 1 on any other device type returns -1.
			if ("2".equals(currentHolder.getDevicetype()) && origin == 1) {
				return 0;
			}
			if (origin == 0 || origin == 2) {
				return 1;
			}

			return -1;
		}

		class ViewHolder {
			Button iv_isnumber;
			TextView tv_name;
			TextView tv_number;
			View tv_admin;
			ImageView iv_attention;
			ImageView iv_head;
		}

	}

	@Override
	public void onApiResult(boolean result, String message, ApiEnum item,
			ReturnBean<?> apiResult, Object tag) {
		// Replies that arrive after the screen is finishing, or when no holder was loaded, are
		// ignored.
		if (isFinishing() || currentHolder == null) {
			return;
		}
		if (result) {
			ProgressHUD.dismissProgress(this);
			switch (item) {
			case GET_SOSNUMBERLIST:
				@SuppressWarnings("unchecked")
				List<SOSNumberBean> uList = (List<SOSNumberBean>) apiResult
						.getObject();
				mAdapter.update(uList);
				// An empty reply swaps the list for the no-data layout.
				if (sosContactList.size() == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
					contactListView.setVisibility(View.GONE);
				} else {
					noDataLayout.setVisibility(View.GONE);
					contactListView.setVisibility(View.VISIBLE);
				}
				break;
			case SET_SOSNUMBERINDEX:
				// After a slot is set, the list is reloaded. If a tag came back, its text is sent
				// as an SMS to the holder's SIM through the system SMS app.
				SWHttpApi.getSOSNumberList(this, currentHolder.getHolderId());
				if (tag != null) {
					CommonUtils.sendSmsBySystemApp(this,
							currentHolder.getSim(),
							tag.toString(), currentHolder.getChannelSms(),
							"设置亲情号码");
				}
				break;
			case DEL_SOSNUMBER:
				// The deleted row is removed locally at the stored position, without asking the
				// server for the list again.
				if (currentSeletedItemPosition > -1) {
					sosContactList.remove(currentSeletedItemPosition);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case DEL_ATTENTION:
				SWHttpApi.getSOSNumberList(this, currentHolder.getHolderId());
				break;
			}
		} else {
			switch (item) {
			case GET_SOSNUMBERLIST:
				// A failed list load shows the server's message in the no-data text when one is
				// present.
				noDataLayout.setVisibility(View.VISIBLE);
				contactListView.setVisibility(View.GONE);
				if (apiResult != null) {
					tvNoData.setText(apiResult.getMessage());
				}
				// Falls through: the progress closes with the failure's message.
			default:
				// Without a reply body, the progress closes with a generic network error.
				if (apiResult != null) {
					ProgressHUD.dismissProgress(this, false,
							apiResult.getMessage());
				} else {
					ProgressHUD.dismissProgress(this, false,
							R.string.unknown_network_error);
				}
				break;
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Dialogs still showing are dismissed, along with any progress, before the activity is
		// destroyed.
		ProgressHUD.dismissProgress(this);
		if (callTipsDialog != null && callTipsDialog.isShowing())
			callTipsDialog.dismiss();
		if (deleteDialog != null && deleteDialog.isShowing())
			deleteDialog.dismiss();
		if (cancelAttentionDialog != null && cancelAttentionDialog.isShowing()) {
			cancelAttentionDialog.dismiss();
		}
		super.onDestroy();
	}
}
