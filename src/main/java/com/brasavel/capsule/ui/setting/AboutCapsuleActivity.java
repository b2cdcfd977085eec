/*
 * Shows the app name with its installed version, then sends taps on a set of rows to in-app web
 * pages, an external store-listing view, or a dialog built from a QR-code layout. onCreate
 * resolves holderId once from the current holder record, using 0 when there is none, and loadUrl
 * reads it later. Most web rows build an explicit WebViewActivity intent with "url" and "title"
 * extras. The license row goes through loadUrl instead, which fills the same extras under the
 * EXTRA_URL and EXTRA_TITLE keys.
 */
package com.brasavel.capsule.ui.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.widget.MessageDialog;

public class AboutCapsuleActivity extends BaseActivity {

    /**
     * These are the keys loadUrl uses for the page title and address. They equal the literal keys
     * in onClick, so every web row fills the same two extras.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    @ViewInject(R.id.version_name)
    private TextView tvVersion;
    /**
     * Id of the current holder, or 0 when DBAdapter returns none. It is set in onCreate and read
     * only by loadUrl.
     */
    private long holderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_capsule, R.string.about, true);
        ViewUtils.inject(this);
        // getCurrentHolder is called twice, once for the null check and once to read the id.
        if (DBAdapter.getCurrentHolder(this) != null) {
            holderId = DBAdapter.getCurrentHolder(this).getHolderId();
        } else {
            holderId = 0;
        }

        // The version comes from the package manager for this app's own package. If the lookup
        // fails, info stays null and the version label keeps whatever text the layout gives it.
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example, an app name "A" with versionName "2.3.1" gives the label "A v2.3.1".
        if (info != null) {
            tvVersion.setText(getString(R.string.app_name) + " v" + info.versionName);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One handler serves all seven rows and dispatches on the view id. Any id outside the
     * annotation falls to default and does nothing.
     */
    @OnClick({R.id.stvRate, R.id.stvWeibo, R.id.stvWebsite, R.id.stvWechat, R.id.stvFaq, R.id.stvLicense, R.id.stvFacebook})
    public void onClick(View view) {
        Intent intent ;
        switch (view.getId()) {
            case R.id.stvFacebook:
                intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("url", "https://www.facebook.com/vendorpage/");
                intent.putExtra("title", AboutCapsuleActivity.this.getString(R.string.app_name));
                startActivity(intent);
                break;
            case R.id.stvRate:
                // An implicit VIEW intent on the market scheme opens the store listing, and
                // FLAG_ACTIVITY_NEW_TASK starts it in a separate task. With no app to handle the
                // scheme, ActivityNotFoundException is only logged, so the tap has no visible
                // effect.
                Uri uri = Uri.parse("market://details?id=com.example.vendorapp");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.stvWebsite:
                intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("url", "https://www.vendor.example/");
                intent.putExtra("title", AboutCapsuleActivity.this.getString(R.string.website));
                startActivity(intent);
                break;

            case R.id.stvWechat:
                weixinShow();
                break;
            case R.id.stvLicense:
                loadUrl(getString(R.string.set_user_install_xieyi), 4);
                break;
            case R.id.stvFaq:
                intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("url", "https://www.vendor.example/app-faq.html");
                intent.putExtra("title", AboutCapsuleActivity.this.getString(R.string.about_cjwt));
                startActivity(intent);
                break;
            case R.id.stvWeibo:
                intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                // Unlike the other rows, this address comes from a string resource rather than a
                // literal.
                intent.putExtra("url", getString(R.string.about_gfwb_html));
                intent.putExtra("title", AboutCapsuleActivity.this.getString(R.string.about_gfwb));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the QR-code layout and shows it in a MessageDialog. The cancel listener captures
     * the final dialog reference so it dismisses that same instance.
     */
    private void weixinShow() {
        View view = LayoutInflater.from(AboutCapsuleActivity.this).inflate(R.layout.dialog_weixin_qrcode, null);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        final MessageDialog dialog = new MessageDialog(AboutCapsuleActivity.this, R.style.dw_dialog, view);
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts WebViewActivity with the given title and a fixed service-terms page, under the
     * EXTRA_URL and EXTRA_TITLE keys.
     */
    private void loadUrl(String title, int type) {
        Intent intent = new Intent();
        intent.setClass(AboutCapsuleActivity.this, WebViewActivity.class);
        String httpAddeess = App.REAL_API_HOST + "about/gotoPage?holderId=" + holderId + "&lang=" + App.getLang() + "&type=" + type;
        intent.putExtra(EXTRA_URL, "https://www.vendor.example/app-user-service-terms.html");
        intent.putExtra(EXTRA_TITLE, title);
        startActivity(intent);
    }

}
