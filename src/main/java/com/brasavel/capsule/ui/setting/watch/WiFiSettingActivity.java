/*
 * Lists the Wi-Fi networks stored for the watch and lets the admin add, edit or delete them. The
 * constructor names GET_HOLDER_WIFI_LIST as the list request. After an add, update or delete
 * succeeds, the inherited reload() closes the HUD and asks for the list again, because this class
 * does not override it. Only the watch is needed, and networks are loaded and changed by its
 * holder id. edit() chains two text dialogs through Answer: the name, then the password. Only
 * after both does it send an add or an update.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.WiFiInfo;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TextEditDialog;

/**
 * The Wi-Fi networks the watch may join. Opened by the admin only: adds one from the title bar
 * (name, then password), and with a tap edits or deletes one.
 */
public class WiFiSettingActivity extends WatchListActivity<WiFiInfo> implements View.OnClickListener {

    public WiFiSettingActivity() {
        // Answers to this request fill the list, and any other successful answer triggers a
        // reload.
        super(ApiEnum.GET_HOLDER_WIFI_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No user is needed, because every request here is keyed only by the watch's holder id.
        if (!readHolder(false)) {
            return;
        }
        // This activity is the title bar's listener, and its onClick ignores which view was
        // tapped.
        setContentViewWithRightText(R.layout.act_wifi_setting, R.string.wifi_setting, R.string.add, this, true);
        setList(R.id.wifi_list, R.id.wifi_list_empty, new TwoLineAdapter<WiFiInfo>(this) {
            @Override
            CharSequence title(WiFiInfo wifi) {
                return wifi.getSsid();
            }

            @Override
            CharSequence detail(WiFiInfo wifi) {
                // Each character is shown as a star, so "abc12" becomes "*****", and a null
                // password shows as empty.
                return wifi.getPassword() == null ? "" : wifi.getPassword().replaceAll(".", "*");
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(mAdapter.getItem(position));
            }
        });
        ProgressHUD.showProgress(this, R.string.loading);
        load();
    }

    @Override
    void load() {
        SWHttpApi.getHolderWiFiList(this, mHolder.getHolderId());
    }

    private void showActions(final WiFiInfo wifi) {
        // The action's position in this array is the `which` checked below: 0 edits, and any other
        // value goes to delete.
        String[] actions = {getString(R.string.edit), getString(R.string.sos_number_delete)};
        new AlertDialog.Builder(this).setTitle(wifi.getSsid()).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    edit(wifi);
                    return;
                }
                new ConfirmDialog(WiFiSettingActivity.this, R.string.confirm_Delete, R.string.ok) {
                    @Override
                    public void onConfirm() {
                        ProgressHUD.showProgress(WiFiSettingActivity.this, R.string.zzsc);
                        // The whole network bean is sent, not only its id.
                        SWHttpApi.deleteHolderWiFi(WiFiSettingActivity.this, mHolder.getHolderId(), wifi);
                    }
                }.show();
            }
        }).show();
    }

    /** Asks for the name, then the password; a null network adds one. */
    private void edit(final WiFiInfo wifi) {
        // The dialogs fill a copy, so the listed network is untouched if the user cancels partway.
        final WiFiInfo bean = new WiFiInfo();
        if (wifi != null) {
            bean.setWifiId(wifi.getWifiId());
            bean.setSsid(wifi.getSsid());
            bean.setPassword(wifi.getPassword());
        }
        ask(R.string.wifi_ssid, bean.getSsid(), InputType.TYPE_CLASS_TEXT, new Answer() {
            @Override
            public void onAnswer(String ssid) {
                bean.setSsid(ssid);
                // The password dialog opens only after a non-empty name, and cancelling at either
                // step sends nothing.
                ask(R.string.wifi_password, bean.getPassword(), InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, new Answer() {
                    @Override
                    public void onAnswer(String password) {
                        bean.setPassword(password);
                        ProgressHUD.showProgress(WiFiSettingActivity.this, R.string.saving);
                        // Whether a network was passed in decides between add and update. An
                        // update carries the copied wifi id.
                        if (wifi == null) {
                            SWHttpApi.addHolderWiFi(WiFiSettingActivity.this, mHolder.getHolderId(), bean);
                        } else {
                            SWHttpApi.updateHolderWiFi(WiFiSettingActivity.this, mHolder.getHolderId(), bean);
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes a dialog's accepted text to the next step, which lets edit() chain the name and
     * password dialogs.
     */
    private interface Answer {
        void onAnswer(String text);
    }

    private void ask(int title, String text, int inputType, final Answer answer) {
        TextEditDialog.builder(this).setTitle(getString(title)).setDefaultText(text).setInputType(inputType)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = ((TextEditDialog) dialog).getCurrentText();
                        // Only non-empty text dismisses the dialog and is passed on. For empty
                        // text this listener does nothing.
                        if (!StringUtil.isEmpty(value)) {
                            dialog.dismiss();
                            answer.onAnswer(value);
                        }
                    }
                }).create().show();
    }

    @Override
    public void onClick(View v) {
        // The only view this listener is given is the title bar's add button, so every call adds a
        // new network.
        edit(null);
    }
}
