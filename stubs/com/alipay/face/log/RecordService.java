package com.alipay.face.log;

import android.util.Log;

/**
 * Stand-in for the verification SDK: its event recorder. Events go to the log as the event name
 * followed by key=value pairs.
 */
public class RecordService {
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void recordEvent(RecordLevel level, String event, String... keyValues) {
        StringBuilder line = new StringBuilder(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.println(level == RecordLevel.LOG_ERROR ? Log.ERROR : Log.INFO, "RecordService", line.toString());
    }
}
