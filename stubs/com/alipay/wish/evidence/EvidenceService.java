package com.alipay.wish.evidence;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.alipay.voice.api.IVoiceCallBack;
import com.alipay.voice.api.VoiceFacade;
import com.alipay.wish.api.WishResponse;

import java.io.FileOutputStream;
import java.io.IOException;

import wishverify.IEvidenceBinder;

/**
 * Stand-in for the verification SDK's screen and voice recorder. It captures no screen: a stopped
 * recording writes a placeholder video (an empty MP4 header) at the video path and a WAV of
 * silence as long as the recording lasted at the voice path, and answers the voice callback that
 * the recorder handed over with both paths and reason Z7000. All of it runs on its handler
 * {@code a}, on the service's own thread.
 */
public class EvidenceService extends Service {
    private static final byte[] MP4_HEADER = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
    public Handler a;
    private HandlerThread thread;
    private final d_2 binder = new d_2(this);
    private IVoiceCallBack callback;
    private String videoPath;
    private String voicePath;
    private long startTime;
    private boolean recording;

    @Override
    public void onCreate() {
        thread = new HandlerThread("EvidenceService");
        thread.start();
        a = new Handler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Starts recording an item; called on {@code a}. */
    public void startRecord(String videoPath, String voicePath) {
        this.videoPath = videoPath;
        this.voicePath = voicePath;
        startTime = SystemClock.uptimeMillis();
        recording = true;
    }

    private void stopRecord(final boolean answer) {
        a.post(new Runnable() {
            @Override
            public void run() {
                if (!recording) {
                    return;
                }
                recording = false;
                WishResponse response = new WishResponse();
                response.voiceContent = voicePath;
                response.evidenceContent = videoPath;
                response.reason = "Z7000";
                try (FileOutputStream out = new FileOutputStream(videoPath)) {
                    out.write(MP4_HEADER);
                } catch (IOException e) {
                    response.reason = "Z7001";
                }
                if (!VoiceFacade.writeSilence(voicePath, 16000, 1, 16, SystemClock.uptimeMillis() - startTime)) {
                    response.reason = "Z7001";
                }
                if (answer && callback != null) {
                    callback.onVoiceResponse(response);
                }
            }
        });
    }

    /** Releases the service: the recording stops and its thread ends. */
    public static void c(EvidenceService service) {
        service.recording = false;
        service.thread.quitSafely();
    }

    public static class d_2 extends Binder implements IEvidenceBinder {
        public final EvidenceService this$0;

        d_2(EvidenceService service) {
            this$0 = service;
        }

        /** Stops the current recording and answers it. */
        public void a() {
            this$0.stopRecord(true);
        }

        @Override
        public void cancel() {
            this$0.stopRecord(false);
        }

        @Override
        public void setVoiceCallback(IVoiceCallBack callback) {
            this$0.callback = callback;
        }
    }
}
