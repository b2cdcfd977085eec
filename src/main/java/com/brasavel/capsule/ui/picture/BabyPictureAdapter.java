/*
 * Binds each day's group of pictures into one recycler row. The date string is split into a month
 * and a day, the title is filled with the holder name and the day number, and the grid is filled
 * by a GridViewAdapter built on the day's file list. Tapping load-more or favor sends an SWHttpApi
 * request with a DataCallBack tied to that row's holder and bean. The callback changes the bean
 * (adds files, sets the more flag or the upvote) and updates the row's views. The User and
 * HolderBean given at construction supply the ids for both requests.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Toast;

import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.MeasureGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BabyPictureAdapter extends CommonRecyclerAdapter<BabyPictureBean> {

	private Context mContext;
	private Typeface typeface;
	private List<BabyPictureBean> mdata;

	private HolderBean holderBean;
	private User user;
	private int itemWidth;

	/**
	 * Passed to each GridViewAdapter when a row is bound, so setChooseState only reaches rows that
	 * are bound again afterwards, for example after setNotify.
	 */
	private boolean isChooseState;

	public BabyPictureAdapter(Context context, int layoutId, List<BabyPictureBean> datas, Typeface typeface, HolderBean holder, User user, boolean isChoose) {
		super(context, layoutId, datas);
		this.mdata = datas;
		this.mContext = context;
		this.typeface = typeface;
		this.holderBean = holder;
		this.user = user;
		// Three grid columns share the screen width minus 85dp of margins. For example, at 1080px
		// and a density of 3 this is (1080 - 255) / 3 = 275px, and integer division drops any
		// remainder.
		itemWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dpToPxInt(mContext, 85)) / 3;
		this.isChooseState = isChoose;
	}

	public BabyPictureAdapter(Context context, MultiTypeSupport<BabyPictureBean> multiTypeSupport, List<BabyPictureBean> datas, Typeface typeface, HolderBean holder, User user, boolean isChoose) {
		super(context, multiTypeSupport, datas);
		this.mContext = context;
		this.typeface = typeface;
		this.holderBean = holder;
		this.user = user;
		itemWidth = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dpToPxInt(mContext, 85)) / 3;
		this.isChooseState = isChoose;
	}

	public void setNotify() {
		notifyDataSetChanged();
	}

	public void setChooseState(boolean state) {
		isChooseState = state;
	}

	@Override
	public void convert(final ViewHolder holder, final BabyPictureBean pictureBean, final int position, int viewType) {
		// Registered on every bind, so the listener uses this bind's bean and position rather than
		// those of a recycled row.
		holder.setOnClickListener(new int[]{R.id.picture_load_more, R.id.picture_favor}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlerViewOnClickLisenter(v, pictureBean, position, holder);
			}
		});

		// getDay must hold at least two '-' separators, in year-month-day order: split[1] is shown
		// as the month and split[2] as the day. Fewer parts throw ArrayIndexOutOfBoundsException
		// here.
		String[] split = pictureBean.getDay().split("-");
		holder.setTextTypeface(R.id.picture_date_month, typeface)
				.setTextTypeface(R.id.picture_date_day, typeface)
				.setText(R.id.picture_date_month, split[1])
				.setText(R.id.picture_date_day, split[2]);

		String format = mContext.getString(R.string.baby_picture_upload_format);
		// A dayMoreFlag of 0 hides load-more; any other value shows it.
		holder.setText(R.id.picture_title, String.format(Locale.CHINA, format, holderBean.getHolderName(), pictureBean.getDayNum()))
				.setViewVisibility(R.id.picture_load_more, pictureBean.getDayMoreFlag() == 0 ? View.GONE : View.VISIBLE)
				.setBackgroundResource(R.id.picture_favor, pictureBean.isUpvote() ? R.drawable.icon_favor_pressed : R.drawable.icon_favor_normal);

		// Rebuilt on every bind from the bean's own file list, so files that the callback adds
		// appear the next time the row is bound.
		GridViewAdapter gridViewAdapter = new GridViewAdapter(pictureBean.getFileList(), mContext, R.layout.listitem_gridview_picture, itemWidth, isChooseState);

		holder.setTag(gridViewAdapter);
		MeasureGridView girdView = (MeasureGridView) holder.getView(R.id.picture_gridview);
		girdView.setAdapter(gridViewAdapter);
	}

	public void refreshData(ArrayList<BabyPictureBean> data) {
		notifyDataSetChanged();
	}

	/**
	 * 控件点击处理
	 */
	private void handlerViewOnClickLisenter(View view, final BabyPictureBean bean, final int pos, ViewHolder holder) {
		// A new callback for each click, so the response updates the row and bean that were
		// clicked.
		DataCallBack callBack = new DataCallBack(holder, bean, mContext);
		switch (view.getId()) {
			case R.id.picture_load_more:
				ArrayList<DayPictureBean> fileList = bean.getFileList();
				// Load-more asks for the pictures after the upload time of the last file in the
				// list. This needs at least one file, because an empty list makes get(-1) throw.
				long uploadTime = fileList.get(fileList.size() - 1).getUploadTime();
				SWHttpApi.getDayMorePicture(callBack, user.getId(), holderBean.getHolderId(), uploadTime);
				break;
			case R.id.picture_favor:
				// An upvoted bean is answered locally, and no request is sent.
				if (bean.isUpvote()) {
					Toast.makeText(mContext, R.string.baby_picture_already_favor, Toast.LENGTH_SHORT).show();
				} else {
					SWHttpApi.favorDayPicture(callBack, user.getId(), holderBean.getHolderId(), bean.getDay());
				}
				break;
			default:
				break;
		}
	}

	class DataCallBack extends BaseApi.SampleCallback {

		private ViewHolder holder;
		private BabyPictureBean data;
		private Context context;

		public DataCallBack(ViewHolder holder, BabyPictureBean data, Context context) {
			this.holder = holder;
			this.data = data;
			this.context = context;
		}

		@Override
		public void onFailure(Exception e, ApiEnum ae, Object param) {
		}

		@Override
		public void onApiResult(boolean success, String errormsg, ApiEnum ae, ReturnBean<?> rb, Object param) {
			if (success) {
				switch (ae) {
					case GET_BABY_DAY_MORE_PICTURE:
						BabyPictureBean more = (BabyPictureBean) rb.getObject();
						if (more != null) {
							// Files are added to the same list the row's grid was built from.
							// setNotify then binds every row again, which creates a new grid
							// adapter that shows them.
							data.getFileList().addAll(more.getFileList());
							data.setDayMoreFlag(more.getDayMoreFlag());
							holder.setViewVisibility(R.id.picture_load_more, more.getDayMoreFlag() == 0 ? View.GONE : View.VISIBLE);
							setNotify();
						}
						break;
					case FAVOR_DAY_PICTURE:
						data.setUpvote(true);
						holder.setBackgroundResource(R.id.picture_favor, R.drawable.icon_favor_pressed);
						break;
				}
			} else {
				switch (ae) {
					case GET_BABY_DAY_MORE_PICTURE:
						Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
						break;
					case FAVOR_DAY_PICTURE:
						// On a failed favor, the server code "40602" shows the already-favored
						// message and any other code shows the generic failure. rb must be
						// non-null here.
						if (rb.getCode().equals("40602")) {
							Toast.makeText(context, R.string.baby_picture_already_favor, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		}
	}

}
