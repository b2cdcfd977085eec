/*
 * Menu screen that reports which of its three buttons was tapped through the result code, then
 * closes: 1 for dismiss, 2 for take picture, 3 for choose from photos.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;

public class HeadImageChoiceActivity extends Activity{

	@ViewInject(value = R.id.button_take_picture)
	private Button takePicButton;

	@ViewInject(value = R.id.button_choice_from_photo)
	private Button choicePicButton;

	@ViewInject(value = R.id.button_dismiss)
	private Button dismissButton;

	/**
	 * The launching intent, returned unchanged as the result data so the caller gets its own
	 * extras back.
	 */
	Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_popupmenu);
		ViewUtils.inject(this);	// 注入view和事件
		intent = getIntent();
	}



	/**
	 * Each tap sets a result and finishes at once, so only one choice is ever reported.
	 */
	@OnClick(value = { R.id.button_take_picture,R.id.button_choice_from_photo,R.id.button_dismiss })
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.button_dismiss:
			setResult(1, intent);
			finish();
			break;
		case R.id.button_take_picture:
			setResult(2, intent);
			finish();
			break;
		case R.id.button_choice_from_photo:
			setResult(3, intent);
			finish();
			break;
		default:
			break;
		}

	}
}
