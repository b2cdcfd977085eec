/*
 * Lets the user pick one of two types on a screen with two tappable rows, each with a check image,
 * and hands the picked value back to the calling screen. The save button in the title bar ends the
 * screen with the choice. The text label shows a fixed string chosen by the holder's device type.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;

public class EditTypeActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.iv_type0)
	private ImageView iv_type0;
	@ViewInject(R.id.iv_type1)
	private ImageView iv_type1;
	@ViewInject(R.id.tv_type)
	private TextView tvType;
	private int type;
	private HolderBean holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_type_choose,
				R.string.member_choose_type, R.string.save, this, true);
		ViewUtils.inject(this);
		// The default of -1 matches neither case below, so both check images keep their layout
		// visibility until a row is tapped. If the user saves without tapping, -1 is returned as
		// back_type.
		type = getIntent().getIntExtra("type", -1);
		// The holder must be loaded before setTypeText runs, because that method reads its device
		// type.
		holder = DBAdapter.getCurrentHolder(this);
		switch (type) {
		case 0:
			iv_type0.setVisibility(View.VISIBLE);
			iv_type1.setVisibility(View.GONE);
			break;
		case 1:
			iv_type0.setVisibility(View.GONE);
			iv_type1.setVisibility(View.VISIBLE);
			break;
		}
		setTypeText();

	}

	private void setTypeText() {
		// The label depends only on whether App.hasChat accepts the holder's device type. It does
		// not depend on the selected type.
		if (!App.hasChat(holder.getDevicetype())) {
			tvType.setText(getString(R.string.member_type2));
		} else {
			tvType.setText(getString(R.string.member_type0));
		}
	}

	@OnClick({ R.id.layout_type0, R.id.layout_type1, R.id.act_abs_btn_right })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_type0:
			iv_type0.setVisibility(View.VISIBLE);
			iv_type1.setVisibility(View.GONE);
			type = 0;
			break;
		case R.id.layout_type1:
			iv_type0.setVisibility(View.GONE);
			iv_type1.setVisibility(View.VISIBLE);
			type = 1;
			break;
		case R.id.act_abs_btn_right:
			Intent intent = new Intent();
			intent.putExtra("back_type", type);
			// The result code is AddAndSetMemberActivity.TYPE_RESULT_CODE, not RESULT_OK, so the
			// caller must check for that code to read back_type.
			setResult(AddAndSetMemberActivity.TYPE_RESULT_CODE, intent);
			finish();
			break;
		default:
			break;
		}

	}
}
