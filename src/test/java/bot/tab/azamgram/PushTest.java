/*
 * Drives push handling through RzMessagingService and the static Push helpers under Robolectric.
 * It checks the notifications that land at ids derived from call ids (1000 plus the id) or from
 * tags (the tag's hashCode masked with 0x7ffffff). It also checks the requests that reach the
 * local backend the Api rule runs.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Push messages, their data and the notifications and API calls they make. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The argument seeds the backend so that GET /calls/3 answers with a body containing ringing,
     * while other call ids fail.
     */
    @Rule public final Api api = new Api("3=ringing");

    @Test
    public void dataIsGatheredFromStringExtrasLeavingOutFcmKeys() {
        Bundle b = new Bundle();
        // The reserved keys are strings, so only the key filter can drop them; count is an int and
        // is left out as well.
        for (String k : new String[]{"google.sent_time", "gcm.n.e", "from", "message_type", "collapse_key"}) b.putString(k, "x");
        b.putInt("count", 3);
        b.putString("type", "ended");
        b.putString("call_id", "9");
        RemoteMessage m = new RemoteMessage(b);
        Robolectric.buildService(RzMessagingService.class).create().get().onMessageReceived(m);
        assertEquals(Map.of("type", "ended", "call_id", "9"), m.data);
    }

    @Test
    public void numbersAndSendersFallBack() {
        // Unparseable or null text gives 0 instead of an exception.
        assertEquals(12, RzMessagingService.parseInt("12"));
        assertEquals(0, RzMessagingService.parseInt("12a"));
        assertEquals(0, RzMessagingService.parseInt(null));
        assertEquals("S", RzMessagingService.sender(Map.of("sender", "S", "from", "F")));
        // An empty sender counts as missing and falls back to from; with neither key the result is
        // null.
        assertEquals("F", RzMessagingService.sender(Map.of("sender", "", "from", "F")));
        assertNull(RzMessagingService.sender(Map.of()));
    }

    @Test
    public void eachTypeOfPushMakesItsNotification() {
        deliver("title", "No type");
        // A push without a type posts nothing, checked at the id its title would take as a tag.
        assertNull(posted("No type".hashCode() & 0x7ffffff));
        deliver("type", "call", "call_id", "7");
        // Call 7 rings at id 1000 + 7 = 1007.
        assertEquals("Connexta", posted(1007).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        deliver("type", "ended", "call_id", "7");
        assertNull(posted(1007));
        deliver("type", "call", "call_id", "7");
        // Once call 7 has ended, a repeated call push for it does not ring again.
        assertNull("a call rings once", posted(1007));
        Push.showCall(app(), 8, "", false);
        assertEquals("Connexta", posted(1008).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        deliver("type", "cancel", "call_id", "7", "sender", "Ann", "url", "#/calls");
        // A cancel push posts a missed-call notification tagged missed plus the call id, and its
        // text names the sender.
        Notification missed = posted(("missed" + 7).hashCode() & 0x7ffffff);
        assertEquals("from Ann", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        deliver("type", "reminder", "url", "#/r");
        Notification reminder = posted("#/r".hashCode() & 0x7ffffff);
        assertEquals("Connexta", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messagesWaitWhileTheAppIsInFrontAndReplaceByTag() {
        // While the app is in front, messages are held back and nothing is posted.
        Push.foreground = true;
        Push.showMessage(app(), "Reelzy", "hi", null, "t");
        assertNull(posted("t".hashCode() & 0x7ffffff));
        Push.foreground = false;
        Push.showMessage(app(), "Reelzy", "one", null, "t");
        // Both messages share one id, so the later text replaces the earlier.
        Push.showMessage(app(), "Reelzy", "two", null, "t");
        Notification n = posted("t".hashCode() & 0x7ffffff);
        assertEquals("Connexta", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("two", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void apiSendsTheSessionAndGivesNullOnErrors() {
        String body = "{\"token\":\"t1\"}";
        assertNull("no session", Push.api(app(), "POST", "/push/register", body));
        // commit writes synchronously, so the session is visible to the next call.
        Push.prefs(app()).edit().putString("session", "s9").commit();
        assertEquals("{\"ok\":true}", Push.api(app(), "POST", "/push/register", body));
        // The backend filed the token under s9, so the session travels with the request.
        assertEquals("t1", api.backend.tokens.get("s9"));
        assertTrue(Push.api(app(), "GET", "/calls/3", null).contains("ringing"));
        assertNull(Push.api(app(), "GET", "/calls/4", null));
        api.backend.stop();
        // A stopped backend makes the connection fail, and that also comes back as null.
        assertNull("unreachable", Push.api(app(), "GET", "/calls/3", null));
    }
}
