package com.alipay.voice.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the verification SDK's microphone and voice-check server. A recording lasts from
 * startRecord to stopRecord on the Android clock; stopping writes that long a WAV of silence, in
 * the format the params give, at ext_params_file_path and answers the callback on the main thread.
 */
public class VoiceFacade {
    private Map<String, String> params;
    private IVoiceCallBack callback;
    private long startTime;

    /** The real SDK loads its native recorder here; the stand-in has nothing to load. */
    public static void install(Context context) {
    }

    public VoiceFacade(Context context) {
    }

    public void startRecord(String voiceParam, Map<String, String> params, IVoiceCallBack callback) {
        this.params = params;
        this.callback = callback;
        startTime = SystemClock.uptimeMillis();
    }

    public void stopRecord() {
        final IVoiceCallBack target = callback;
        if (target == null) {
            return;
        }
        callback = null;
        final VoiceResponse response = new VoiceResponse();
        response.voiceContent = params.get("ext_params_file_path");
        boolean written = writeSilence(response.voiceContent, number("ext_params_sample_rate", 16000),
                number("ext_params_channel_count", 1), number("ext_params_bit_rate", 16), SystemClock.uptimeMillis() - startTime);
        response.reason = written ? "Z7000" : "Z7001";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onVoiceResponse(response);
            }
        });
    }

    /** Stops without an answer. */
    public void cancelRecord() {
        callback = null;
    }

    private int number(String key, int fallback) {
        String value = params.get(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    /** Writes a PCM WAV file of silence lasting {@code millis}; false when it cannot. */
    public static boolean writeSilence(String path, int sampleRate, int channels, int bits, long millis) {
        if (path == null) {
            return false;
        }
        int blockAlign = channels * bits / 8;
        int dataSize = (int) (sampleRate * millis / 1000) * blockAlign;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataSize));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(sampleRate));
            out.writeInt(Integer.reverseBytes(sampleRate * blockAlign));
            out.writeShort(Short.reverseBytes((short) blockAlign));
            out.writeShort(Short.reverseBytes((short) bits));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataSize));
            out.write(new byte[dataSize]);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
