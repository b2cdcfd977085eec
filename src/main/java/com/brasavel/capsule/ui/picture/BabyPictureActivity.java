/*
 * Pages the watch's album from the server, a week of days at a time, into days, which the adapter
 * shows, and runs a picking mode for sharing or deleting. The loading and refreshPending flags
 * keep one list request in flight. A refresh asked for in the meantime is sent when the reply
 * arrives, and that reply is then dropped. Picked pictures live in the static selectList, reached
 * through the static methods and emptied by onCreate and stopChoosing. chooseFor records which
 * menu entry started picking and decides what the right button does next.
 */
package com.brasavel.capsule.ui.picture;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.MenuBabyPicture;

import java.util.ArrayList;
import java.util.List;

/**
 * The current watch's album by day, newest first, a week at a time. A picture opens
 * BabySinglePictureActivity; the title's right button picks up to 9 pictures to share or (admin)
 * to delete.
 */
public class BabyPictureActivity extends BaseActivity implements View.OnClickListener {

    /** Days asked for at a time. */
    private static final int DAYS_PER_PAGE = 7;
    /** BabySinglePictureActivity's request, and its result when it deleted a picture. */
    private static final int REQUEST_PICTURE = 1002;
    private static final int MAX_SELECTED = 9;

    /**
     * Static, so it is shared by every instance and outlives this screen; onCreate clears it so
     * each new screen starts with nothing picked.
     */
    private static final List<DayPictureBean> selectList = new ArrayList<>();

    public static void addSelectPicture(DayPictureBean picture) {
        // Duplicates and anything past the ninth picture are ignored without notice; callers
        // cannot tell from this call whether the picture was added.
        if (!selectList.contains(picture) && selectList.size() < MAX_SELECTED) {
            selectList.add(picture);
        }
    }

    public static void removeFromSelectList(DayPictureBean picture) {
        selectList.remove(picture);
    }

    public static int getSelectListSize() {
        return selectList.size();
    }

    private final List<BabyPictureBean> days = new ArrayList<>();
    private BabyPictureAdapter adapter;
    private TextView emptyView;
    private TextView olderView;
    private User user;
    private HolderBean holder;
    private boolean loadingOlder;
    /** A list request is out; only one is sent at a time so its reply matches loadingOlder. */
    private boolean loading;
    /** The newest days were asked for while a list request was out. */
    private boolean refreshPending;
    /** R.id.menu_share or R.id.menu_delete while pictures are being picked, else 0. */
    private int chooseFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_baby_picture, R.string.album_title, R.string.album_select, this, true);
        selectList.clear();
        user = App.getUser(this);
        holder = DBAdapter.getCurrentHolder(this);
        // Without a signed-in user or a current watch nothing can be requested, so the screen
        // closes.
        if (user == null || holder == null) {
            finish();
            return;
        }
        emptyView = (TextView) findViewById(R.id.album_empty);
        olderView = (TextView) findViewById(R.id.album_older);
        olderView.setOnClickListener(this);
        RecyclerView list = (RecyclerView) findViewById(R.id.album_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BabyPictureAdapter(this, R.layout.listitem_baby_picture, days, Typeface.DEFAULT_BOLD,
                holder, user, false);
        list.setAdapter(adapter);
        load(false);
    }

    /** The newest days, or the days before the last one shown. */
    private void load(boolean older) {
        // While a request is out, a refresh is only remembered and not sent; an older-page request
        // made now is dropped.
        if (loading) {
            refreshPending |= !older;
            return;
        }
        loading = true;
        // Remembered so the reply knows whether to append to the days or replace them.
        loadingOlder = older;
        // Older pages pass the day of the last row shown; a refresh, or an older request with no
        // days yet, passes an empty string.
        String before = older && !days.isEmpty() ? days.get(days.size() - 1).getDay() : "";
        SWHttpApi.getBabyPictureList(this, user.getId(), holder.getHolderId(), before, 0, DAYS_PER_PAGE);
    }

    @Override
    public void onClick(View v) {
        if (v == olderView) {
            load(true);
        } else if (v == mRightBtn) {
            // The right button opens the menu when no mode is active and finishes picking when one
            // is.
            if (chooseFor == 0) {
                showMenu(v);
            } else {
                finishChoosing();
            }
        } else if (v.getId() == R.id.menu_share || v.getId() == R.id.menu_delete) {
            // The menu entry's id becomes the mode, so finishChoosing can tell share from delete.
            chooseFor = v.getId();
            setRightBtnText(R.string.ok);
            setChooseState(true);
        }
    }

    private void showMenu(View anchor) {
        // The one-element array lets the click listener reach the menu created in the same
        // statement.
        final MenuBabyPicture[] menu = new MenuBabyPicture[1];
        menu[0] = new MenuBabyPicture(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu[0].dismiss();
                // Hands the menu item to the activity's onClick, which starts share or delete mode
                // by the item's id.
                BabyPictureActivity.this.onClick(v);
            }
        }, holder.isAdmin());
        menu[0].showAsDropDown(anchor);
    }

    /** "OK": shares or deletes what was picked, then leaves picking. */
    private void finishChoosing() {
        if (!selectList.isEmpty()) {
            if (chooseFor == R.id.menu_share) {
                // The URLs are copied out before stopChoosing below clears selectList.
                ArrayList<String> urls = new ArrayList<>();
                for (DayPictureBean picture : selectList) {
                    urls.add(picture.getUrl());
                }
                startActivity(new Intent(this, PreviewPictureActivity.class).putStringArrayListExtra("shareList", urls));
            } else {
                // Computed now, not in the button handler, because stopChoosing runs before the
                // user confirms and empties selectList.
                final String fileIds = fileIds();
                new CustomAlertDialog(this) {
                    @Override
                    public void onRightBtnClick() {
                        SWHttpApi.deleteBabyPicture(BabyPictureActivity.this, user.getId(), holder.getHolderId(), fileIds);
                    }
                }.setCusTitle(R.string.album_delete_confirm)
                        .setLeftBtnText(R.string.cancel)
                        .setRightBtnText(R.string.sos_number_delete)
                        .show();
            }
        }
        // Runs whether or not anything was picked or confirmed, so OK always ends picking.
        stopChoosing();
    }

    /** The picked pictures' ids as the server takes them: "[id1,id2]". */
    private String fileIds() {
        StringBuilder ids = new StringBuilder("[");
        for (DayPictureBean picture : selectList) {
            // The separator is added only once the opening bracket is followed by an id: ids 5 and
            // 8 give [5,8].
            ids.append(ids.length() > 1 ? "," : "").append(picture.getFileId());
        }
        return ids.append("]").toString();
    }

    private void stopChoosing() {
        chooseFor = 0;
        setRightBtnText(R.string.album_select);
        // Clears each picture's own mark before emptying the list, since the list alone does not
        // hold the selected state.
        for (DayPictureBean picture : selectList) {
            picture.setSelected(false);
        }
        selectList.clear();
        setChooseState(false);
    }

    private void setChooseState(boolean choosing) {
        adapter.setChooseState(choosing);
        adapter.setNotify();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves picking mode; only a second press leaves the screen.
        if (chooseFor != 0) {
            stopChoosing();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == REQUEST_PICTURE) {
            load(false);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        // Replies that arrive while the screen is closing are ignored.
        if (isFinishing()) {
            return;
        }
        if (api == ApiEnum.GET_BABY_PICTURE_LIST) {
            // Only the list call resets loading. A pending refresh is sent at once, and this now
            // outdated reply is discarded.
            loading = false;
            if (refreshPending) {
                refreshPending = false;
                load(false);
                return;
            }
        }
        if (!success) {
            ToastUtil.show(this, message != null ? message : getString(R.string.album_failed));
            return;
        }
        switch (api) {
            case GET_BABY_PICTURE_LIST:
                List<BabyPictureBean> page = (List<BabyPictureBean>) result.getObject();
                // A refresh replaces all days; an older page is appended after them.
                if (!loadingOlder) {
                    days.clear();
                }
                if (page != null) {
                    days.addAll(page);
                }
                adapter.setNotify();
                emptyView.setVisibility(days.isEmpty() ? View.VISIBLE : View.GONE);
                // A full page means more may exist: 7 days shows the button, 5 days hides it, and
                // a null page hides it.
                olderView.setVisibility(page != null && page.size() >= DAYS_PER_PAGE ? View.VISIBLE : View.GONE);
                break;
            case DELETE_BABY_PICTURE:
                ToastUtil.show(this, R.string.album_deleted);
                // Reloads from the newest day; if a list request is out, this becomes a pending
                // refresh.
                load(false);
                break;
            default:
                break;
        }
    }
}
