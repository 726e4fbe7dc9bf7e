/*
 * Runs a guided permission setup screen. items() lists the steps in run order, ok() checks each
 * one, and render() rebuilds one card per step with a tick or an Allow chip. Pressing Yes sets
 * running and calls next(), which launches the first step that is neither OK nor already in tried.
 * A step either asks for runtime permissions or records waitingFor and opens a screen through
 * Setup. The flow picks up again in onRequestPermissionsResult or onResume through afterStep,
 * which calls next() after 350 ms while running. When every step has been launched once, running
 * is cleared, and if all steps are OK the activity closes after 900 ms.
 */
package bot.tab.azamgram;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Guided one-time setup: ONE big "Yes" starts everything automatically; the flow
 * advances on its own from step to step. Each missing step shows an "Allow" button
 * so the user can jump straight to that settings screen.
 */
public class SetupActivity extends Activity {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult does not look at them
     * and handles both results the same way.
     */
    static final int REQ_NOTIF = 5101;
    static final int REQ_MEDIA = 5102;

    // step keys, in execution order
    static final String NOTIF = "notif";
    static final String MEDIA = "media";
    static final String FULL = "full";
    static final String BATTERY = "battery";
    static final String AUTO = "auto";

    /**
     * render() rewrites these views, so onCreate must create them before render() is first called.
     */
    private LinearLayout list;
    private Button yes, no;
    private TextView sub;

    private boolean running = false;          // the auto-flow is in progress
    private String waitingFor = null;         // a settings screen we opened, to verify on resume
    private final List<String> tried = new ArrayList<>();   // steps already launched this run
    /**
     * Bound to the main looper so the delayed next() and finish() calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The flag is written on every creation, before any layout is built, so it is set even if
        // the user leaves at once.
        Push.prefs(this).edit().putBoolean("setupShown15", true).apply();

        int night = 0xFF0B0B0F, accentA = 0xFFFF2D75, accentB = 0xFF8A3BFF;
        getWindow().setStatusBarColor(night);
        getWindow().setNavigationBarColor(night);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(night);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(22), dp(40), dp(22), dp(28));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(root);

        TextView icon = new TextView(this);
        icon.setText("\uD83D\uDCF2");
        icon.setTextSize(44);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        TextView title = new TextView(this);
        title.setText("Connexta setup");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, dp(6));
        root.addView(title);

        sub = new TextView(this);
        sub.setText("Calls & messages time pe aayein — bas Yes dabao, baaki hum karenge.");
        sub.setTextColor(0xFFB8B8C8);
        sub.setTextSize(15);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, dp(22));
        root.addView(sub);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // The step list fills the width and grows with its rows.
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View space = new View(this);
        // A zero-height spacer with weight 1 takes the leftover height and pushes the buttons to
        // the bottom; setFillViewport lets this work inside the ScrollView.
        root.addView(space, new LinearLayout.LayoutParams(1, 0, 1f));

        yes = new Button(this);
        yes.setAllCaps(false);
        yes.setText("Yes, set up");
        yes.setTextColor(0xFFFFFFFF);
        yes.setTextSize(17);
        yes.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable ybg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{accentA, accentB});
        ybg.setCornerRadius(dp(28));
        yes.setBackground(ybg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56));
        lp.topMargin = dp(24);
        root.addView(yes, lp);
        // The click goes through the static onYesClicked, the same entry point SetupClickListener
        // uses.
        yes.setOnClickListener(v -> onYesClicked(this, v));

        no = new Button(this);
        no.setAllCaps(false);
        no.setText("No, baad me");
        no.setTextColor(0xFFB8B8C8);
        no.setTextSize(15);
        no.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
        nlp.topMargin = dp(6);
        root.addView(no, nlp);
        no.setOnClickListener(v -> onNoClicked(this, v));

        TextView note = new TextView(this);
        note.setText("Baad me bhi: Settings → Calls & notifications");
        note.setTextColor(0xFF6E6E80);
        note.setTextSize(12);
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(8), 0, 0);
        root.addView(note);

        setContentView(scroll);
        // The first render shows the current state of each step before any flow has started.
        render();
    }

    /** ONE Yes → kicks off the whole flow. If everything's already allowed, just close. */
    public static void onYesClicked(SetupActivity a, View v) { a.handleYes(v); }
    private void handleYes(View v) {
        // If every step is already OK, the screen closes at once; otherwise tried is cleared so
        // each missing step gets one fresh launch in this run.
        if (allOk()) { finish(); return; }
        running = true;
        tried.clear();
        next();
    }

    public static void onNoClicked(SetupActivity a, View v) { a.handleNo(v); }
    private void handleNo(View v) { finish(); }

    // ---------------- the flow ----------------

    /** Jump to the next not-yet-OK step (or finish when all OK). Runs each step once. */
    public void next() {
        // Rendering first lets the ticks show the result of the step just returned from.
        render();
        // first, any step not OK that we haven't launched yet
        for (String s : items()) {
            if (ok(s)) continue;
            if (tried.contains(s)) continue;
            tried.add(s);
            launch(s);
            return;
        }
        // every step is launched/handled
        running = false;
        render();
        if (allOk()) {
            // The 900 ms delay keeps the all-set state visible before closing; if any step is
            // still off, the screen stays open.
            handler.postDelayed(() -> finish(), 900);
        }
    }

    /**
     * Each branch either asks for permissions, with the answer arriving in
     * onRequestPermissionsResult, or sets waitingFor before opening a screen so that onResume
     * continues the flow on return.
     */
    public void launch(String s) {
        try {
            switch (s) {
                case NOTIF:
                    // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, or
                    // once it is granted, the step opens the notification screen and waits for the
                    // return instead.
                    if (Build.VERSION.SDK_INT >= 33
                            && !Setup.has(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                REQ_NOTIF);
                    } else {
                        waitingFor = s;
                        Setup.openNotifSettings(this);   // already granted/handled → view it
                    }
                    break;
                case MEDIA: {
                    // mic + camera dialog
                    List<String> need = new ArrayList<>();
                    if (!Setup.has(this, Manifest.permission.RECORD_AUDIO))
                        need.add(Manifest.permission.RECORD_AUDIO);
                    if (!Setup.has(this, Manifest.permission.CAMERA))
                        need.add(Manifest.permission.CAMERA);
                    if (need.isEmpty()) {
                        // already granted → treat as done, advance
                        afterStep();
                    } else {
                        requestPermissions(need.toArray(new String[0]), REQ_MEDIA);
                    }
                    break;
                }
                case FULL:
                    waitingFor = s;
                    Setup.openFullScreen(this);
                    break;
                case BATTERY:
                    waitingFor = s;
                    Setup.openBattery(this);
                    break;
                case AUTO:
                    waitingFor = s;
                    Setup.openAutostart(this);
                    break;
            }
        } catch (Exception ignored) {
            afterStep();
        }
    }

    /** Continues the auto-flow after a step, or just refreshes the list when it isn't running. */
    public void afterStep() {
        // While running, next() re-checks the state after 350 ms; the step is already in tried, so
        // it is not launched again even if it is still off. Outside the flow, such as after a
        // single Allow tap, only the list is refreshed.
        if (running) {
            // re-check this step and move on
            handler.postDelayed(() -> next(), 350);
        } else {
            render();
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Called for every permission result, whatever the request code or outcome, before the
        // flow continues.
        CallService.retryIfWanted(this);
        afterStep();
    }

    @Override
    public void onResume() {
        super.onResume();
        // came back from a settings screen → verify it, then continue the flow
        if (waitingFor != null) {
            // waitingFor is cleared before afterStep, so a later resume without a new launch does
            // not advance the flow a second time.
            waitingFor = null;
            afterStep();
        } else {
            // Otherwise the list is redrawn so its ticks match settings changed outside this
            // screen.
            render();
        }
    }

    // ---------------- model ----------------

    public List<String> items() {
        // Built fresh on each call, so the list follows the SDK level and Setup.autostartNeeded();
        // FULL appears only from API 34.
        List<String> l = new ArrayList<>();
        l.add(NOTIF);   // first: so calls can ring at all
        l.add(MEDIA);   // mic for voice, mic+camera for video
        if (Build.VERSION.SDK_INT >= 34) l.add(FULL);
        l.add(BATTERY);
        if (Setup.autostartNeeded()) l.add(AUTO);
        return l;
    }

    public boolean ok(String s) {
        switch (s) {
            case NOTIF:   return Setup.notifOk(this);
            case MEDIA:   return Setup.micCamOk(this);
            case FULL:    return Setup.fullScreenOk(this);
            case BATTERY: return Setup.batteryOk(this);
            case AUTO:    return Setup.autostartDone(this);
            // Unknown keys count as OK, so next() never launches them and they never hold back
            // allOk().
            default:      return true;
        }
    }

    public boolean allOk() {
        // Stops at the first step that is not OK; the same items() list drives next(), render()
        // and this check.
        for (String s : items()) if (!ok(s)) return false;
        return true;
    }

    // ---------------- UI ----------------

    public void render() {
        // Colours are ARGB; cards and strokes are mostly transparent white, and a finished row
        // takes the ok stroke instead.
        int card = 0x14FFFFFF, stroke = 0x22FFFFFF, ok = 0x5534D399;
        int accent = 0xFFFF5C93;
        // All rows are rebuilt from scratch on each call, so render() can be called repeatedly
        // without leaving stale rows.
        list.removeAllViews();
        for (String s : items()) {
            boolean done = ok(s);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(card);
            bg.setCornerRadius(dp(18));
            bg.setStroke(dp(1), done ? ok : stroke);
            row.setBackground(bg);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView t = new TextView(this);
            t.setText(title(s));
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(16);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            TextView h = new TextView(this);
            h.setText(hint(s));
            h.setTextColor(0xFF9A9AAE);
            h.setTextSize(13);
            text.addView(t);
            text.addView(h);
            // Width 0 with weight 1 gives the title and hint all the width left after the
            // right-hand chip.
            row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            TextView right = new TextView(this);
            right.setTextSize(done ? 22 : 14);
            right.setGravity(Gravity.CENTER);
            if (done) {
                right.setText("\u2705");   // green tick
            } else {
                right.setText("Allow");
                right.setTextColor(accent);
                right.setTypeface(Typeface.DEFAULT_BOLD);
                right.setPadding(dp(12), dp(6), dp(12), dp(6));
                GradientDrawable chip = new GradientDrawable();
                chip.setCornerRadius(dp(16));
                chip.setStroke(dp(1), accent);
                right.setBackground(chip);
            }
            row.addView(right);

            // Tapping a pending row stops the auto-flow and launches only that step, so when it
            // returns afterStep just refreshes the list.
            if (!done) row.setOnClickListener(v -> { running = false; launch(s); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.bottomMargin = dp(10);
            list.addView(row, lp);
        }

        // When everything is OK, Yes becomes a close button, because handleYes finishes when
        // allOk(), and No is hidden.
        if (allOk()) {
            yes.setText("All set ✅  Open Connexta");
            no.setVisibility(View.GONE);
            sub.setText("Sab ON hai. Calls & messages time pe aayenge 🎉");
        } else {
            yes.setText(running ? "Continue" : "Yes, set up");
            no.setVisibility(View.VISIBLE);
        }
    }

    public String title(String s) {
        // Unknown keys are shown by their raw key.
        switch (s) {
            case NOTIF:   return "Notifications";
            case MEDIA:   return "Mic & Camera";
            case FULL:    return "Full-screen calls";
            case BATTERY: return "Battery: no restriction";
            case AUTO:    return "Autostart";
            default:      return s;
        }
    }

    public String hint(String s) {
        // Unknown keys get an empty hint.
        switch (s) {
            case NOTIF:   return "Messages aur calls ki notification aaye";
            case MEDIA:   return "Voice notes, voice & video calls ke liye";
            case FULL:    return "Call aaye toh poori screen pe ring ho";
            case BATTERY: return "Phone app ko band na kare — calls miss na hon";
            case AUTO:    return "Connexta ko ON karo (next screen pe)";
            default:      return "";
        }
    }

    public int dp(float v) {
        // Converts dp to pixels with the display density and truncates; at density 2.75, dp(22) is
        // 60.5, which gives 60.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() { finish(); }
}
