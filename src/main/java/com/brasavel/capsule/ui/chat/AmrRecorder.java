package com.brasavel.capsule.ui.chat;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone as AMR-NB into a new file of one folder. The listener hears the state
 * (-1 error, 0 idle, 1 recording) and, while recording, the level of the voice (0 to about 25).
 * Call it on the main thread.
 */
public class AmrRecorder {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;

    private static final String AMR_HEADER = "#!AMR\n";
    /** Bytes of an AMR-NB frame, its header byte included, by frame type; each frame is 20 ms. */
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
    private static final int LEVEL_INTERVAL = 200;

    private final String mDir;
    private final RecordListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaRecorder mRecorder;
    private String mPath;
    private int mState = STATE_IDLE;

    private final Runnable mLevelTask = new Runnable() {
        @Override
        public void run() {
            if (mState == STATE_RECORDING) {
                // Amplitude 0..32767 in decibels (0..90), speech from 40 dB on, two dB a step.
                int db = (int) (20 * Math.log10(Math.max(1, mRecorder.getMaxAmplitude())));
                mListener.onRecordMicStatusUpdate(Math.max(0, db - 40) / 2);
                mHandler.postDelayed(this, LEVEL_INTERVAL);
            }
        }
    };

    public AmrRecorder(String dir, RecordListener listener) {
        mDir = dir;
        mListener = listener;
    }

    /** Drops a recording still running (and its file) and goes back to idle. */
    public void reset() {
        discard();
        setState(STATE_IDLE);
    }

    public void startRecord() {
        if (mState == STATE_RECORDING) {
            return;
        }
        File dir = new File(mDir);
        dir.mkdirs();
        mPath = new File(dir, new DefaultAmrNameGenerator().generateName(System.currentTimeMillis()) + ".amr")
                .getAbsolutePath();
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    if (mState == STATE_RECORDING) {
                        fail();
                    }
                }
            });
        }
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mPath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(STATE_RECORDING);
        mHandler.post(mLevelTask);
    }

    /** The file being recorded; null when nothing is recorded (read it before stopRecord). */
    public String getRecordPath() {
        return mState == STATE_RECORDING ? mPath : null;
    }

    /** Ends the recording and keeps its file; a recording too short to hold sound fails. */
    public void stopRecord() {
        if (mState != STATE_RECORDING) {
            return;
        }
        mHandler.removeCallbacks(mLevelTask);
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            fail();
            return;
        }
        mRecorder.reset();
        setState(STATE_IDLE);
    }

    /** Drops a recording still running and frees the microphone. */
    public void release() {
        discard();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        mState = STATE_IDLE;
    }

    private void fail() {
        String path = mPath;
        discard();
        if (path != null) {
            new File(path).delete();
        }
        setState(STATE_ERROR);
    }

    private void discard() {
        mHandler.removeCallbacks(mLevelTask);
        if (mRecorder != null) {
            if (mState == STATE_RECORDING) {
                try {
                    mRecorder.stop();
                } catch (RuntimeException ignored) {
                }
            }
            mRecorder.reset();
            if (mState == STATE_RECORDING) {
                new File(mPath).delete();
            }
        }
        mPath = null;
    }

    private void setState(int state) {
        if (state != mState) {
            int old = mState;
            mState = state;
            mListener.onRecordStateChanged(old, state);
        }
    }

    /** Length in ms of an AMR-NB file, counted from its frames. */
    public static long getAmrDuration(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            if (!new String(data, 0, Math.min(data.length, AMR_HEADER.length()), "ISO-8859-1").equals(AMR_HEADER)) {
                throw new IOException("Not an AMR file: " + file);
            }
            long frames = 0;
            for (int pos = AMR_HEADER.length(); pos < data.length; pos += FRAME_SIZES[(data[pos] >> 3) & 0x0F]) {
                frames++;
            }
            return frames * 20;
        } finally {
            in.close();
        }
    }

    public interface RecordListener {
        void onRecordStateChanged(int oldState, int newState);

        /** level: 0 (silence) to about 25. */
        void onRecordMicStatusUpdate(int level);
    }

    /** Names a recording after its start time, e.g. "20240303140509123". */
    public static class DefaultAmrNameGenerator {
        public String generateName(long time) {
            return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(time));
        }
    }
}
