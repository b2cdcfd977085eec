/*
 * Shows a camera preview behind a drawn scan frame and reads the codes the preview reports. The
 * camera starts only in onPermissionGranted, after onCreate asks for the CAMERA permission, and
 * from then on follows onResume, onPause and onDestroy. onScanSymbols decides for each symbol
 * whether to return it to the caller as a result or, when no caller waits, to open AddNextActivity
 * with a bind code. Either way it signals, finishes and stops the scan. Colours, bar-code support,
 * beep and vibration come from the ZxingConfig in the intent, or from its defaults.
 */
package com.brasavel.zxing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.ui.friend.AddNextActivity;
import com.brasavel.utils.PermissionUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CameraPreview;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Scans a code with the camera. Started for a result, it returns RESULT_OK with the code's text in
 * EXTRA_CODED_CONTENT; started plainly (as AddCapsuleActivity does), it hands a watch's IMEI or
 * bind code on to AddNextActivity, as CodeScanActivity does.
 */
public class CaptureActivity extends BaseActivity implements CameraPreview.ScanCodeCallback {

    /** The ZxingConfig to scan with (optional). */
    public static final String EXTRA_CONFIG = "zxingConfig";
    /** The text of the code read. */
    public static final String EXTRA_CODED_CONTENT = "codedContent";

    private ZxingConfig config;
    private CameraPreview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_capture, R.string.capture_title, true);
        // Without a config in the intent a default ZxingConfig is used, so config is never null
        // later.
        config = (ZxingConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new ZxingConfig();
        }
        ((FrameLayout) findViewById(R.id.capture_frame)).addView(new ScanFrameView(this,
                color(config.getFrameLineColor(), Color.WHITE), color(config.getReactColor(), Color.GREEN)));
        PermissionUtils.requestMultiPermissions(this, new String[]{Manifest.permission.CAMERA}, this);
    }

    private int color(int res, int fallback) {
        // A colour resource id of 0 means none was set, so the fallback is used.
        return res == 0 ? fallback : ContextCompat.getColor(this, res);
    }

    /** The camera is allowed: the preview starts. */
    @Override
    public void onPermissionGranted(int requestCode) {
        // The guard keeps a repeated grant from adding a second preview.
        if (preview == null) {
            preview = new CameraPreview(this, this);
            ((FrameLayout) findViewById(R.id.capture_preview)).addView(preview, 0);
            // Resumed here because onResume may already have run before the permission came.
            preview.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // preview stays null until the permission is granted.
        if (preview != null) {
            preview.resume();
        }
    }

    @Override
    protected void onPause() {
        if (preview != null) {
            preview.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (preview != null) {
            preview.release();
        }
        super.onDestroy();
    }

    /** Takes the first code that fits; false keeps scanning. */
    @Override
    public boolean onScanSymbols(SymbolSet symbols) {
        for (Symbol symbol : symbols) {
            // QR codes are always taken; other kinds only when the config allows bar codes.
            if (!config.isDecodeBarCode() && symbol.getType() != Symbol.QRCODE) {
                continue;
            }
            String text = symbol.getData();
            // A calling activity exists only when the screen was started for a result; then any
            // text is returned as it is.
            if (getCallingActivity() != null) {
                signal();
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CODED_CONTENT, text));
                finish();
                return true;
            }
            // Example: text ending "?code=AB12" gives "ab12"; text without code= is used whole,
            // lowercased.
            String code = bindCode(text);
            // A text that is not an IMEI or bind code skips to the next symbol.
            if (StringUtil.isIMEIOrBindCode(code)) {
                signal();
                startActivity(new Intent(this, AddNextActivity.class).putExtra(AddNextActivity.EXTRA_IMEI, code));
                finish();
                return true;
            }
        }
        return false;
    }

    /** A watch's code is the text after "code=", or the whole text. */
    private static String bindCode(String text) {
        String code = text.toLowerCase();
        int at = code.indexOf("code=");
        // 5 is the length of "code="; the search runs on the lowercased text, so the returned code
        // is lowercase too.
        return at < 0 ? code : code.substring(at + 5);
    }

    private void signal() {
        if (config.isPlayBeep()) {
            try {
                // Volume 80 out of 100 on the music stream; the 150 ms tone is released after 300
                // ms, once it has ended.
                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tone.release();
                    }
                }, 300);
            } catch (RuntimeException e) {
                // no tone to be had; the scan still counts
            }
        }
        if (config.isShake()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // A 200 ms vibration, skipped when there is no vibrator service.
                vibrator.vibrate(200);
            }
        }
    }

    @Override
    public void onCameraError() {
        // Without a camera there is nothing to do, so the screen closes after the toast.
        ToastUtil.show(this, R.string.capture_camera_error);
        finish();
    }

    /** The scan frame: its border, and its four corners in their own colour. */
    private static class ScanFrameView extends View {
        private final Paint line = new Paint();
        private final Paint corner = new Paint();

        ScanFrameView(Context context, int lineColor, int cornerColor) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            line.setColor(lineColor);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(density);
            corner.setColor(cornerColor);
            corner.setStrokeWidth(4 * density);
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each corner mark is an eighth of the shorter side long.
            float w = getWidth(), h = getHeight(), c = Math.min(w, h) / 8;
            canvas.drawRect(0, 0, w, h, line);
            // Eight segments, two per corner, each running inward from the corner along one edge.
            canvas.drawLines(new float[]{0, 0, c, 0, 0, 0, 0, c, w, 0, w - c, 0, w, 0, w, c,
                    0, h, c, h, 0, h, 0, h - c, w, h, w - c, h, w, h, w, h - c}, corner);
        }
    }
}
