/*
 * Tests CallService against the local backend. start() does nothing until RECORD_AUDIO is granted,
 * after which retryIfWanted starts it. stop() and removing the task cancel that wish. The
 * service's status poll keeps it running while the call is ringing and stops it after repeated
 * failures. Each test begins with no call wanted and the static running flag cleared, because both
 * outlive a single test.
 */
package bot.tab.azamgram;

import static bot.tab.azamgram.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.Socket;
import java.net.URI;

/** The ongoing-call service: when it starts, and when its poll ends. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    /**
     * The backend begins with call 42 in state active.
     */
    @Rule public final Api api = new Api("42=active");

    @Before
    public void noCall() {
        CallService.stop(app());
        CallService.running = false;
    }

    /**
     * True if CallService appears among all the services started on the application so far, not
     * only the most recent one.
     */
    static boolean started() {
        return shadowOf(app()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(CallService.class.getName()));
    }

    static ServiceController<CallService> run(int id) {
        Intent i = new Intent(app(), CallService.class).putExtra("id", id);
        // Builds the service with the call id as an extra, creates it and delivers one start
        // command, which is what begins its poll.
        return Robolectric.buildService(CallService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void startWaitsForTheMicrophoneAndIsRetriedOnceGranted() {
        CallService.start(app(), 42, false);
        // Without the microphone permission the request is kept, but no service is started.
        assertFalse(started());
        grant(Manifest.permission.RECORD_AUDIO);
        CallService.retryIfWanted(app());
        assertTrue(started());
        CallService.stop(app());
        shadowOf(app()).clearStartedServices();
        // After stop() the earlier request is gone, so a retry starts nothing, even with the
        // permission now granted.
        CallService.retryIfWanted(app());
        assertFalse("stopped calls are not retried", started());
    }

    @Test
    public void swipingAwayEndsTheCall() {
        grant(Manifest.permission.RECORD_AUDIO);
        CallService.start(app(), 42, false);
        ServiceController<CallService> sc = run(42);
        // Removing the task makes the service stop itself and forget the call; the retry below
        // starts nothing.
        sc.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        shadowOf(app()).clearStartedServices();
        CallService.retryIfWanted(app());
        assertFalse(started());
    }

    @Test
    public void pollKeepsGoingWhileRingingAndGivesUpAfterSixFailures() throws Exception {
        api.backend.calls.put(42, "ringing");
        ServiceController<CallService> ringing = run(42);
        ServiceController<CallService> lost = run(7);
        // Real time passes here, not looper time. After 25 s the ringing call's service is still
        // running, and so is the service for call 7, which the backend does not know.
        Thread.sleep(25_000);
        assertFalse(shadowOf(ringing.get()).isStoppedBySelf());
        assertFalse(shadowOf(lost.get()).isStoppedBySelf());
        ringing.destroy();
        // Within a further 45 s the failures for call 7 reach the limit and its service stops
        // itself.
        await(45_000, () -> shadowOf(lost.get()).isStoppedBySelf());
    }

    @Test
    public void anOldPollerStillInItsRequestLeavesTheRestartedServiceRunning() throws Exception {
        ServiceController<CallService> sc = run(42);
        // the backend's one handler thread waits for this request's body, and the first poll with it
        Socket hold = new Socket("127.0.0.1", URI.create(api.backend.url()).getPort());
        // The header promises a 1-byte body but sends none, so the backend stays blocked inside
        // this request.
        hold.getOutputStream().write("POST /api/hold HTTP/1.1\r\nContent-Length: 1\r\n\r\n".getBytes());
        // Gives the service's first poll time to be sent and to wait behind the held request
        // before the call states change.
        Thread.sleep(11_000);
        api.backend.calls.put(42, "ended");
        api.backend.calls.put(43, "active");
        // Restarts the same service for call 43 while the poll for call 42 is still waiting. That
        // poll will come back with ended and must not stop the service now serving 43.
        sc.withIntent(new Intent(app(), CallService.class).putExtra("id", 43)).startCommand(0, 2);
        // Sending the promised body byte frees the backend, so the old poll gets its answer within
        // the 2 s wait.
        hold.getOutputStream().write('x');
        Thread.sleep(2_000);
        assertFalse(shadowOf(sc.get()).isStoppedBySelf());
        hold.close();
        sc.destroy();
    }
}
