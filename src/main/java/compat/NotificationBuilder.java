/*
 * Collects a notification's settings in public fields and turns them into a platform Notification
 * in build(). Callers fill the fields, set flag bits through setFlag and pick at most one style,
 * since a later setStyle call replaces the earlier one, then call build(). build() chooses the
 * channel constructor on API 26 and later and adds only what the running API level supports:
 * timeout, silence, people, the call template or plain actions. Last, it copies the flags and,
 * unless silent, the sound settings from the notification field onto the result.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Notification builder: the callers fill in the public fields, then build() makes the platform
 * Notification on the builder's channel.
 */
public class NotificationBuilder {
    /** Longest text kept by formatText(). */
    static final int MAX_TEXT = 5 * 1024;

    /**
     * Never posted itself: it only holds values. build() reads its icon, flags, sound,
     * audioStreamType and audioAttributes and carries them onto the notification it makes.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public String category;
    public int priority;
    public int visibility;
    public long timeoutAfter;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public int color;
    public final ArrayList<CallPerson> people = new ArrayList<>();
    /** Sound and vibration are left off. */
    public boolean silent;

    /**
     * Used only by build(), which passes it to the platform builder together with channel.
     */
    private final Context context;
    private final String channel;
    private Object style;

    public NotificationBuilder(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    public static CharSequence formatText(CharSequence text) {
        // Keeps the first MAX_TEXT (5120) characters, so a 6000-character body becomes 5120 long.
        // Null text and text of 5120 characters or fewer come back unchanged.
        if (text != null && text.length() > MAX_TEXT) return text.subSequence(0, MAX_TEXT);
        return text;
    }

    /**
     * Sets or clears the mask bits in the holder's flags. Nothing is applied here: build() ORs
     * these flags into the notification it makes.
     */
    public void setFlag(int mask, boolean on) {
        if (on) notification.flags |= mask;
        else notification.flags &= ~mask;
    }

    public void setStyle(CallStyle style) {
        this.style = style;
    }

    public void setStyle(TextStyle style) {
        this.style = style;
    }

    /**
     * Below API 26 the channel-less constructor is used, so channel is then ignored.
     */
    public Notification build() {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        b.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setPriority(priority)
                .setVisibility(visibility)
                .setContentIntent(contentIntent)
                .setColor(color);
        // The FLAG_HIGH_PRIORITY bit of the holder's flags becomes setFullScreenIntent's
        // highPriority argument. With no full-screen intent, that bit only travels through the
        // flag copy below.
        if (fullScreenIntent != null)
            b.setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        // A timeoutAfter of zero or less means no timeout. On API levels below 26 the timeout is
        // not set at all.
        if (timeoutAfter > 0 && Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(timeoutAfter);
        if (silent && Build.VERSION.SDK_INT >= 31) b.setSilent(true);
        // Person objects need API 28, so below it the people list is ignored.
        if (Build.VERSION.SDK_INT >= 28) for (CallPerson p : people) b.addPerson(person(p));
        if (style instanceof TextStyle) {
            b.setStyle(new Notification.BigTextStyle().bigText(((TextStyle) style).text));
        } else if (style instanceof CallStyle) {
            CallStyle cs = (CallStyle) style;
            // The CallStyle template needs API 31. Earlier levels get two plain Decline and Answer
            // actions, which carry the same two intents.
            if (Build.VERSION.SDK_INT >= 31) {
                b.setStyle(Notification.CallStyle.forIncomingCall(person(cs.person), cs.declineIntent, cs.answerIntent)
                        .setIsVideo(cs.isVideo));
            } else {
                b.addAction(new Notification.Action.Builder(null, "Decline", cs.declineIntent).build());
                b.addAction(new Notification.Action.Builder(null, "Answer", cs.answerIntent).build());
            }
        }
        Notification n = b.build();
        // ORed rather than assigned, so flags the platform builder already set on n stay.
        n.flags |= notification.flags;
        // A silent notification gets none of the holder's sound fields, so it makes no sound on
        // any API level. On API 31 and later it is also marked silent above.
        if (!silent) {
            n.sound = notification.sound;
            n.audioStreamType = notification.audioStreamType;
            n.audioAttributes = notification.audioAttributes;
        }
        return n;
    }

    /**
     * Converts a CallPerson field by field. It is reached only on API 28 or later, for the people
     * list and the incoming-call template.
     */
    private static Person person(CallPerson p) {
        return new Person.Builder().setName(p.name).setUri(p.uri).setKey(p.key).setIcon(p.icon)
                .setBot(p.isBot).setImportant(p.isImportant).build();
    }
}
