package com.brasavel.widget;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

/**
 * Shows the back camera and hands each preview frame to the ZBar scanner. Found codes go to
 * ScanCodeCallback.onScanSymbols; when it returns true, scanning stops. The owner calls
 * resume/pause from its own onResume/onPause and release when it is destroyed.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface ScanCodeCallback {
        /** @return true when the codes were used and scanning should stop */
        boolean onScanSymbols(SymbolSet symbols);

        void onCameraError();
    }

    private static final String TAG = "CameraPreview";
    private static final long AUTO_FOCUS_INTERVAL = 1000;

    private final ScanCodeCallback mCallback;
    private final ImageScanner mScanner = new ImageScanner();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mSurfaceReady;
    private boolean mPreviewing;
    private boolean mScanning = true;

    private final Runnable mAutoFocus = new Runnable() {
        @Override
        public void run() {
            if (mCamera != null && mPreviewing) {
                try {
                    mCamera.autoFocus(mAutoFocusCallback);
                } catch (RuntimeException e) {
                    Log.w(TAG, "autoFocus failed", e);
                }
            }
        }
    };

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            mHandler.postDelayed(mAutoFocus, AUTO_FOCUS_INTERVAL);
        }
    };

    public CameraPreview(Context context, ScanCodeCallback callback) {
        super(context);
        mCallback = callback;
        getHolder().addCallback(this);
    }

    /** Opens the camera and, once the surface is there, starts the preview. */
    public void resume() {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera.open failed", e);
            }
            if (mCamera == null) {
                mCallback.onCameraError();
                return;
            }
            mCamera.setDisplayOrientation(90);
        }
        startPreview();
    }

    /** Stops the preview and gives the camera back to the system. */
    public void pause() {
        stopPreview();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void release() {
        pause();
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startPreview() {
        if (mCamera == null || !mSurfaceReady || mPreviewing) {
            return;
        }
        try {
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            mPreviewing = true;
            mHandler.post(mAutoFocus);
        } catch (Exception e) {
            Log.e(TAG, "startPreview failed", e);
            mCallback.onCameraError();
        }
    }

    private void stopPreview() {
        mHandler.removeCallbacks(mAutoFocus);
        if (mCamera != null && mPreviewing) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted so that it follows the new surface size.
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mScanning || data == null) {
            return;
        }
        // The preview is NV21: its first width * height bytes are the grey image ZBar reads as Y800.
        Image image = new Image(mPreviewSize.width, mPreviewSize.height, "Y800");
        image.setData(data);
        if (mScanner.scanImage(image) != 0 && mCallback.onScanSymbols(mScanner.getResults())) {
            mScanning = false;
            stopPreview();
        }
    }
}
