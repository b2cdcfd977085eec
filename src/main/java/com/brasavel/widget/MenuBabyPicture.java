/*
 * Builds a transparent popup menu, a quarter of the screen wide, with a share item and an optional
 * delete item, both sending clicks to one listener. A tap released above the menu body closes the
 * popup.
 */
package com.brasavel.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brasavel.capsule.R;
import com.brasavel.utils.ScreenUtils;

/**
 * @reamrk Share the dialog box
 *
 */
public class MenuBabyPicture extends PopupWindow {

	private View mMenuView;
	private RelativeLayout circle, random;

	/**
	 * The caller's listener receives clicks from both items and can tell them apart by their view
	 * ids; showDeleteItem false removes the delete row from the layout.
	 */
	public MenuBabyPicture(Activity context,
	    View.OnClickListener itemsOnClick, boolean showDeleteItem) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.menu_baby_picture, null);

		circle = (RelativeLayout) mMenuView.findViewById(R.id.menu_share);
		random = (RelativeLayout) mMenuView.findViewById(R.id.menu_delete);
      if (!showDeleteItem) {
         random.setVisibility(View.GONE);
      }
		circle.setOnClickListener(itemsOnClick);
		random.setOnClickListener(itemsOnClick);

		int w = ScreenUtils.getScreenWidth(context);

		this.setContentView(mMenuView);
		this.setWidth(w / 4);
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// Focusable so the popup takes touch and key input while it is open.
		this.setFocusable(true);

		this.setAnimationStyle(R.style.AnimDialog);

		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));
		this.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The top of pop_layout marks where the visible menu starts inside the full-size
				// root view; releasing a touch above it counts as a tap outside and closes the
				// popup.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returns true for every event, so the root view consumes all touches it receives.
				return true;
			}
		});

	}

   /**
    * Takes a View visibility constant such as View.GONE or View.VISIBLE to show or hide the delete
    * item after construction.
    */
   public void setDeleteMenuVisible(int visible) {
      if (random != null) {
         random.setVisibility(visible);
      }
   }

}
