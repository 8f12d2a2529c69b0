/*
 * Each send method wraps one download event in a Message whose what field is one of the MSG_ codes
 * and posts it to this Handler's queue. The length and byte counts travel boxed as Long in obj,
 * and an error travels as its String. Start and finish carry no payload.
 */
package net.fentarel.defaultapps;

import android.os.Handler;
import android.os.Message;

/**
 * Carries a download's progress from its thread to the thread that created the handler.
 */
public class DownloadHandler extends Handler {

    public static final int MSG_SET_LENGTH = 1;

    public static final int MSG_START = 2;

    public static final int MSG_ON_RECV = 3;

    public static final int MSG_FINISHED = 4;

    public static final int MSG_ERROR = 5;

    public void sendStart() {
        sendEmptyMessage(MSG_START);
    }

    public void sendSetLength(long length) {
        sendMessage(obtainMessage(MSG_SET_LENGTH, Long.valueOf(length)));
    }

    public void sendOnRecv(long bytes) {
        sendMessage(obtainMessage(MSG_ON_RECV, Long.valueOf(bytes)));
    }

    public void sendFinished() {
        sendEmptyMessage(MSG_FINISHED);
    }

    public void sendError(String error) {
        sendMessage(obtainMessage(MSG_ERROR, error));
    }
}
