package compat;

import android.app.PendingIntent;

/** Call style of a notification; kind 1 is an incoming call. */
public class CallStyle {
    public int kind;
    public CallPerson person;
    public PendingIntent answerIntent;
    public PendingIntent declineIntent;
    public boolean isVideo;
}
