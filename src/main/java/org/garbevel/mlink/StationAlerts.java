package org.garbevel.mlink;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications for mail, text messages and emergency calls at this station.
 *
 * A FileObserver watches attention.json in the station directory; every change is parsed on a
 * watcher thread and the mail, message and emergency notifications are posted or cancelled to
 * match. The channels are silent at the system level: AlertPlayer plays the tones, and only
 * while no mLink activity is in front. Mail and messages can be muted per kind through
 * notification_prefs.txt.
 *
 * Dedup across restarts: alerts_seen.txt (written to a temp file, then renamed into place)
 * remembers the newest alerted mail id, the newest alerted message time, the chat watermark
 * and which emergency call ids (seq:crc16) have been seen. Unseen emergencies repeat their
 * tone at most every EMERG_REPEAT_MS while nobody is looking; marking them seen stops it.
 */
public final class StationAlerts {

    static final String CH_MSG = "mail_msgs";
    static final String CH_EMERG = "emergency";
    static final String GROUP = "mlink_traffic";
    // Fixed ids: posting with the same id replaces the same notification, so
    // displays update instead of stacking.
    static final int ID_MAIL = 10;
    static final int ID_TEXT = 11;
    static final int ID_SUMMARY = 12;
    static final int ID_EMERG = 20;

    /** Href the tapped notification opens ("messages:inbox", "chat", "emergency"), picked up
     * when an activity of this app resumes. */
    static final String EXTRA_OPEN = "mlink_open";
    /**
     * Written from the activity callback and read by takeOpenRequest; the empty string means
     * nothing is pending.
     */
    private static volatile String openRequest = "";

    private static final String TAG = "mlink-alerts";
    private static final int KEEP = 64;
    /** Minimum gap between repeated tones for unseen emergencies, and the re-check interval. */
    static final long EMERG_REPEAT_MS = 4000L;

    private final Context ctx;
    private final File dir;
    private final File file;      // attention.json
    private final File seenFile;  // alerts_seen.txt
    private final HandlerThread thread = new HandlerThread("mlink-alerts");
    private Handler handler;
    private FileObserver observer;
    private Application.ActivityLifecycleCallbacks lifecycle;

    /** Run after every refresh, never null. */
    private Runnable onChange = () -> {};

    // newest attention.json, by field category
    private int unreadMail;
    private final List<String[]> mailRecent = new ArrayList<>();   // id, ms, from, subject
    private final List<String[]> texts = new ArrayList<>();        // ms, from, to_us, body

    // emergency calls heard: seq:crc16, call_kind, who
    private final List<String[]> calls = new ArrayList<>();

    // dedup state, persisted in alerts_seen.txt
    private long mailAlertedId;
    private long textAlertedMs;
    private long chatSeenMs;               // messages at or before this have been seen
    private final Set<String> emergSeen = new HashSet<>();
    private final Set<String> emergAlerted = new HashSet<>();
    private boolean haveSeenFile;          // false until alerts_seen.txt has content or is saved
    private boolean baselined;             // watermarks taken from the first parse
    private String parsedFrom = "";        // last successfully parsed attention.json snapshot
    private long lastEmergToneMs;
    private final Runnable refreshRun = this::refresh;

    /**
     * A channel's sound, vibration and importance are fixed by Android once the channel exists, so
     * edits here reach only installs where the channel id has not been created yet.
     */
    static void createChannels(NotificationManager nm) {
        NotificationChannel mail = new NotificationChannel(
                CH_MSG, "Mail and messages", NotificationManager.IMPORTANCE_DEFAULT);
        mail.setDescription("New mail and text messages for this station. Silent at the system "
                + "level: mLink plays its own short tone on the phone's speaker, never on the "
                + "radio's USB audio.");
        mail.setSound(null, null);                 // the tone comes from AlertPlayer
        mail.enableVibration(true);
        mail.setVibrationPattern(new long[]{0, 200});
        mail.setShowBadge(true);
        // This clears the channel group, not the notification group; the notifications still
        // bundle through setGroup(GROUP).
        mail.setGroup(null);
        nm.createNotificationChannel(mail);

        NotificationChannel emerg = new NotificationChannel(
                CH_EMERG, "Emergencies", NotificationManager.IMPORTANCE_HIGH);
        emerg.setDescription("An emergency call this station heard. Asks to override Do Not "
                + "Disturb; Android honors that only if you allow it for mLink (Settings > "
                + "Notifications > Do Not Disturb > Apps). Silent at the system level: mLink "
                + "plays its own alarm tone on the phone's speaker, never on the radio's USB "
                + "audio.");
        emerg.setSound(null, null);                // the alarm tone comes from AlertPlayer
        emerg.enableVibration(true);
        emerg.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
        emerg.setBypassDnd(true);                  // still subject to the per-app DND allowance
        emerg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        emerg.setShowBadge(true);
        nm.createNotificationChannel(emerg);
    }

    StationAlerts(Context ctx, File dir) {
        this.ctx = ctx.getApplicationContext();
        this.dir = dir;
        file = new File(dir, "attention.json");
        seenFile = new File(dir, "alerts_seen.txt");
    }

    File file() { return file; }

    /** Begin watching. onChange always runs on the watcher thread. */
    void start(Runnable onChange) {
        this.onChange = onChange != null ? onChange : () -> {};
        // markSeen can see inst before the handler exists; its handler null check makes such calls
        // no-ops.
        inst = this;
        loadSeen();
        thread.start();
        // The handler is built after thread.start(), since the looper exists only once the thread
        // runs.
        handler = new Handler(thread.getLooper());
        // Watch create, finished writes and renames into place, so any way the file
        // gets replaced triggers a refresh.
        observer = new FileObserver(dir, FileObserver.CREATE | FileObserver.CLOSE_WRITE
                | FileObserver.MOVED_TO) {
            @Override public void onEvent(int event, String path) {
                // Only attention.json events count, so saveSeen's own temp-file write and rename
                // in the same directory never trigger a refresh loop.
                if (path != null && path.equals("attention.json")) post();
            }
        };
        observer.startWatching();
        // A tapped notification's href is taken from whichever activity resumes next.
        ((Application) ctx).registerActivityLifecycleCallbacks(
                lifecycle = new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityResumed(Activity a) {
                        takeOpenExtra(a);
                    }
                    @Override public void onActivityCreated(Activity a, Bundle b) {}
                    @Override public void onActivityStarted(Activity a) {}
                    @Override public void onActivityPaused(Activity a) {}
                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                    @Override public void onActivityDestroyed(Activity a) {}
                });
        post();
    }

    void stop() {
        if (observer != null) observer.stopWatching();
        // quitSafely runs messages already due but drops delayed ones, including a queued
        // emergency re-check.
        thread.quitSafely();
        if (lifecycle != null) ((Application) ctx).unregisterActivityLifecycleCallbacks(lifecycle);
        if (inst == this) inst = null;
    }

    /** Re-read attention.json even when no file event arrived. */
    void poll() { post(); }

    private void post() {
        if (handler != null) handler.post(refreshRun);
    }

    /** Called when an activity resumes: a notification tap that launched (or foregrounded)
     * mLink parked its href in the intent; it is kept for takeOpenRequest. */
    private static void takeOpenExtra(Activity a) {
        Intent in = a.getIntent();
        if (in == null) return;
        String href = in.getStringExtra(EXTRA_OPEN);
        if (href == null || href.isEmpty()) return;
        openRequest = href;
        in.removeExtra(EXTRA_OPEN);   // a config change mustn't replay it
    }

    /** Grabs and clears the pending notification-open href. */
    public static String takeOpenRequest() {
        String h = openRequest;
        openRequest = "";
        return h;
    }

    /**
     * Marks an item as seen. "chat" moves the chat watermark to now, "emergency" marks the
     * call a:b (seq:crc16) as seen; other kinds are ignored. The state change, save and
     * refresh all run on the watcher thread.
     */
    public static void markSeen(String kind, int a, int b) {
        StationAlerts sa = inst;
        if (sa == null || kind == null || sa.handler == null) return;
        // The time is taken when markSeen is called, not when the handler runs it. max keeps the
        // watermark from moving backwards.
        final long ms = System.currentTimeMillis();
        sa.handler.post(() -> {
            switch (kind) {
                case "chat":
                    sa.chatSeenMs = Math.max(sa.chatSeenMs, ms);
                    break;
                case "emergency":
                    sa.emergSeen.add(a + ":" + b);
                    // Caps the set at KEEP (64) entries by dropping whichever id the iterator
                    // yields first.
                    sa.trim(sa.emergSeen);
                    break;
                default:
                    // Unknown kinds return without saving or refreshing.
                    return;
            }
            sa.saveSeen();
            sa.refresh();
        });
    }

    private static volatile StationAlerts inst;

    // ---------------- refresh (watcher thread) ----------------

    private static String read(File f) {
        try (FileInputStream in = new FileInputStream(f)) {
            // At most 64 KiB is read. A missing or unreadable file gives the empty string, which
            // callers treat as no data.
            byte[] buf = new byte[(int) Math.min(f.length(), 65536)];
            int n = in.read(buf);
            return n <= 0 ? "" : new String(buf, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Parse a complete attention.json snapshot into the fields above. On failure parsedFrom
     * stays untouched so the next refresh tries the file again. */
    private boolean parse(String text) {
        try {
            JSONObject j = new JSONObject(text);
            unreadMail = j.optInt("unread_mail", 0);
            mailRecent.clear();
            JSONArray arr = j.optJSONArray("mail_recent");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                // A non-object element throws here and fails the whole parse.
                JSONObject o = arr.getJSONObject(i);
                mailRecent.add(new String[]{String.valueOf(o.optLong("id")),
                        String.valueOf(o.optLong("ms")), o.optString("from"),
                        o.optString("subject")});
            }
            texts.clear();
            arr = j.optJSONArray("texts");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                texts.add(new String[]{String.valueOf(o.optLong("ms")), o.optString("from"),
                        String.valueOf(o.optBoolean("to_us")), o.optString("body")});
            }
            calls.clear();
            arr = j.optJSONArray("emerg_calls");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Missing seq or crc16 reads as 0, so such a call keys as "0:0".
                calls.add(new String[]{o.optInt("seq") + ":" + o.optInt("crc16"),
                        o.optString("call_kind"), o.optString("who")});
            }
            return true;
        } catch (JSONException e) {
            Log.w(TAG, "attention.json not readable: " + e.getMessage());
            return false;
        }
    }

    /** Is this process in the foreground (an mLink activity showing)? */
    private boolean clientInFront() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance values mean more visible, so FOREGROUND and anything above it count as
        // in front.
        return info.importance <= ActivityManager.RunningAppProcessInfo
                .IMPORTANCE_FOREGROUND;
    }

    private void refresh() {
        String text = read(file);
        // parsedFrom advances only on a successful parse, so a half-written or broken file keeps
        // the previous snapshot in force and is retried on the next refresh. An unchanged file is
        // not re-parsed.
        if (!text.isEmpty() && !text.equals(parsedFrom) && parse(text)) parsedFrom = text;
        // Returning before baseline() means the baseline is taken from real data, never from a
        // missing or empty file.
        if (parsedFrom.isEmpty()) return;   // nothing ever parsed (yet)
        // The first parsed snapshot only establishes what is already known, so a first
        // start never alerts on backlog.
        if (!baselined) baseline();
        boolean front = clientInFront();
        postMailAndTexts(front);
        postEmergencies(front);
        onChange.run();
    }

    private void baseline() {
        baselined = true;
        // With a seen file, its watermarks are kept, so anything that arrived while the app was
        // not running still alerts.
        if (haveSeenFile) return;   // existing watermarks stand
        // No seen file yet: everything currently on disk counts as already alerted.
        textAlertedMs = chatSeenMs = System.currentTimeMillis();
        for (String[] m : mailRecent)
            mailAlertedId = Math.max(mailAlertedId, Long.parseLong(m[0]));
        saveSeen();
    }

    /** Messages newer than the chat watermark, in file order. */
    private List<String[]> unreadTexts() {
        List<String[]> out = new ArrayList<>();
        for (String[] t : texts) if (Long.parseLong(t[0]) > chatSeenMs) out.add(t);
        return out;
    }

    // ---------------- per-kind mute ----------------

    /** On unless notification_prefs.txt has a "kind=0" line for the kind ("text", "mail").
     * A missing file means on. */
    private boolean phoneOn(String kind) {
        String p = read(new File(dir, "notification_prefs.txt"));
        if (p == null) return true;
        // Matches whole trimmed lines only: " mail=0 " mutes mail, "mail = 0" does not.
        for (String l : p.split("\n")) if (l.trim().equals(kind + "=0")) return false;
        return true;
    }

    // ---------------- summaries ----------------

    /** Counts of unread mail and unread chat messages, skipping muted kinds. */
    String noteCounts() {
        // Counts every message past the chat watermark, including ones not addressed to us.
        int unread = phoneOn("text") ? unreadTexts().size() : 0;
        StringBuilder s = new StringBuilder();
        if (unreadMail > 0 && phoneOn("mail")) s.append(unreadMail).append(" unread mail");
        if (unread > 0)
            s.append(s.length() > 0 ? ", " : "").append(unread).append(" new chat message")
                    .append(unread == 1 ? "" : "s");
        return s.toString();
    }

    /** One line per recent mail, then up to three unread chat messages.
     * Same preference gates as noteCounts. */
    String noteLines() {
        StringBuilder sb = new StringBuilder();
        if (phoneOn("mail")) for (String[] m : mailRecent) {
            if (sb.length() > 0) sb.append('\n');
            sb.append("Mail from ").append(m[2]).append(m[3].isEmpty() ? "" : ": " + m[3]);
        }
        List<String[]> t = phoneOn("text") ? unreadTexts() : new ArrayList<>();
        for (int i = 0; i < t.size() && i < 3; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(t.get(i)[1]).append(": ").append(t.get(i)[3]);
        }
        return sb.toString();
    }

    /** Counts and lines together, so any change in either shows as a different value. */
    String signature() { return noteCounts() + "|" + noteLines(); }

    // ---------------- display (watcher thread) ----------------

    private PendingIntent open(int requestCode, String href) {
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_OPEN, href);
        // Distinct request codes 31 to 34 keep the four PendingIntents apart. FLAG_UPDATE_CURRENT
        // puts the latest href into an existing one with the same code. Android 12 and later
        // require a mutability flag.
        return PendingIntent.getActivity(ctx, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Post mail and text notifications, and play their tones for genuinely new events. */
    private void postMailAndTexts(boolean front) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        long maxMail = 0;
        for (String[] m : mailRecent) maxMail = Math.max(maxMail, Long.parseLong(m[0]));
        // Mail ids are treated as increasing. For example, with watermark 41 and recent ids 40 and
        // 42, mail is fresh and the watermark becomes 42.
        boolean freshMail = maxMail > mailAlertedId;
        boolean mailOff = !phoneOn("mail"), textOff = !phoneOn("text");

        // Mail, one notification with the recent items stacked in its inbox.
        if (unreadMail > 0 && !front && !mailOff) {
            // loud drives setOnlyAlertOnce(!loud), so reposting without new mail updates the
            // notification without vibrating again.
            postMail(nm, freshMail);
        } else {
            nm.cancel(ID_MAIL);
        }
        if (freshMail) {
            mailAlertedId = maxMail;
            saveSeen();
            // The watermark moves even in front; the tone only plays when nobody is looking.
            if (!front && !mailOff && unreadMail > 0) AlertPlayer.playTone(ctx, AlertTones.MAIL);
        }

        // Messages: inbound to-us newer than the chat watermark.
        List<String[]> news = new ArrayList<>();
        long maxText = 0;
        // Only messages flagged to_us alert here, whereas unreadTexts and noteCounts count every
        // message past the watermark.
        for (String[] t : texts) if (t[2].equals("true") && Long.parseLong(t[0]) > chatSeenMs) {
            news.add(t);
            maxText = Math.max(maxText, Long.parseLong(t[0]));
        }
        // textAlertedMs decides whether to sound, chatSeenMs decides what is shown. For example,
        // with chatSeenMs 1000, textAlertedMs 5000 and to-us messages at 3000 and 5000, both show
        // but maxText 5000 is not fresh, so no tone plays.
        boolean freshText = maxText > textAlertedMs;
        if (!news.isEmpty() && !front && !textOff) {
            postText(nm, news, freshText);
        } else {
            nm.cancel(ID_TEXT);
            // (news still drives the summary below)
        }
        if (freshText) {
            textAlertedMs = maxText;
            saveSeen();
            if (!front && !textOff) AlertPlayer.playTone(ctx, AlertTones.CHAT);
        }

        // Group summary over the mail and message notifications.
        int mail = mailOff ? 0 : unreadMail, text = textOff ? 0 : news.size();
        // A group summary is what Android shows in place of the bundled mail and message
        // notifications.
        if ((mail > 0 || text > 0) && !front) {
            postSummary(nm, mail, text);
        } else {
            nm.cancel(ID_SUMMARY);
        }
    }

    private void postMail(NotificationManager nm, boolean loud) {
        String title = unreadMail == 1 ? "New mail" : unreadMail + " unread mail";
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (String[] m : mailRecent)
            style.addLine(m[2] + (m[3].isEmpty() ? "" : ": " + m[3]));
        String text = mailRecent.isEmpty() ? "" : mailRecent.get(0)[2]
                + (mailRecent.get(0)[3].isEmpty() ? "" : ": " + mailRecent.get(0)[3]);
        // One unread mail taps through to its sender; several open the inbox.
        String href = unreadMail == 1 && !mailRecent.isEmpty()
                && !mailRecent.get(0)[2].isEmpty()
                ? "messages:from=" + mailRecent.get(0)[2] : "messages:inbox";
        Notification n = new Notification.Builder(ctx, CH_MSG)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setContentIntent(open(31, href))
                .setGroup(GROUP)
                .setCategory(Notification.CATEGORY_EMAIL)
                .setOnlyAlertOnce(!loud)
                .setAutoCancel(false)
                .setNumber(unreadMail)
                .build();
        nm.notify(ID_MAIL, n);
    }

    private static boolean onlyOneSender(List<String[]> news) {
        // An empty first sender gives false, so the href is never "chat:" with no callsign.
        if (news.isEmpty() || news.get(0)[1].isEmpty()) return false;
        for (String[] t : news) if (!t[1].equals(news.get(0)[1])) return false;
        return true;
    }

    private void postText(NotificationManager nm, List<String[]> news, boolean loud) {
        String title = news.size() == 1 ? "Message from " + news.get(0)[1]
                : news.size() + " new messages";
        Notification.InboxStyle style = new Notification.InboxStyle();
        // Lists at most five messages, while the title and number count them all.
        for (int i = 0; i < news.size() && i < 5; i++)
            style.addLine(news.get(i)[1] + ": " + news.get(i)[3]);
        // Tapping opens chat — to that thread when one callsign is involved, the
        // conversation list otherwise.
        String href = onlyOneSender(news) ? "chat:" + news.get(0)[1] : "chat";
        Notification n = new Notification.Builder(ctx, CH_MSG)
                .setContentTitle(title)
                .setContentText(news.get(0)[1] + ": " + news.get(0)[3])
                .setStyle(style)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentIntent(open(32, href))
                .setGroup(GROUP)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setOnlyAlertOnce(!loud)
                .setAutoCancel(false)
                .setNumber(news.size())
                .build();
        nm.notify(ID_TEXT, n);
    }

    private void postSummary(NotificationManager nm, int mail, int text) {
        StringBuilder s = new StringBuilder();
        if (mail > 0) s.append(mail).append(" unread mail");
        if (text > 0) s.append(s.length() > 0 ? ", " : "").append(text).append(" new message")
                .append(text == 1 ? "" : "s");
        Notification n = new Notification.Builder(ctx, CH_MSG)
                .setContentTitle("mLink")
                .setContentText(s.toString())
                .setSmallIcon(android.R.drawable.sym_action_email)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(33, "messages:inbox"))
                .build();
        nm.notify(ID_SUMMARY, n);
    }

    /** Post emergency calls this station heard that nobody has seen yet, and play the tone
     * for them while nobody is looking. */
    private void postEmergencies(boolean front) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        List<String[]> pending = new ArrayList<>();   // unseen calls, in file order
        Set<String> keep = new HashSet<>();
        for (String[] e : calls) {   // ALL captured calls
            keep.add(e[0]);
            if (!emergSeen.contains(e[0])) pending.add(e);
        }
        // forget bookkeeping for calls no longer in attention.json
        if (emergSeen.retainAll(keep)) saveSeen();
        emergAlerted.retainAll(keep);
        if (pending.isEmpty()) {
            nm.cancel(ID_EMERG);
            return;
        }
        boolean real = false, fresh = false;
        for (String[] e : pending) {
            // Any call_kind but "drill", including "unconfirmed" or empty, makes the alert real.
            if (!e[1].equals("drill")) real = true;   // anything but a drill counts as real
            if (!emergAlerted.contains(e[0])) fresh = true;
        }

        Notification.InboxStyle style = new Notification.InboxStyle();
        for (String[] e : pending) {
            style.addLine((e[1].equals("drill") ? "DRILL: " : e[1].equals("unconfirmed") ? "UNCONFIRMED: " : "SOS: ")
                    + (e[2].isEmpty() ? "call " + e[0].split(":")[0] : e[2]));
        }
        String title = real
                ? (pending.size() == 1 ? "EMERGENCY call heard" : "EMERGENCY: " + pending.size() + " calls heard")
                : "Emergency DRILL heard";
        String text = pending.get(0)[2].isEmpty() ? "Open the Emergency window" : pending.get(0)[2];

        Notification n = new Notification.Builder(ctx, CH_EMERG)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentIntent(open(34, pending.size() == 1
                        ? "emergency:inc=" + pending.get(0)[0].replace(':', ',')
                        : "emergency"))
                .setCategory(Notification.CATEGORY_ALARM)
                .setOnlyAlertOnce(!fresh)
                .setAutoCancel(false)
                .setColor(0xFFC00000)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        nm.notify(ID_EMERG, n);

        // Tone while no client is in front: immediately for a newly heard call, otherwise
        // repeated at most every EMERG_REPEAT_MS. Real calls and drills use different tones.
        long now = System.currentTimeMillis();
        // For example, after a tone at 0 ms, a file-triggered refresh at 2500 ms stays silent and
        // the one at 4000 ms plays again. A fresh call always plays at once.
        if (!front && (fresh || now - lastEmergToneMs >= EMERG_REPEAT_MS)) {
            lastEmergToneMs = now;
            AlertPlayer.playTone(ctx, real ? AlertTones.EMERGENCY : AlertTones.DRILL);
        }
        // This is marked after the tone decision, so fresh still holds for this pass. emergAlerted
        // is held only in memory, so after a restart every still-unseen call is fresh once.
        if (fresh) for (String[] e : pending) emergAlerted.add(e[0]);

        // While nobody's in front, check again so the alert repeats until it is seen.
        if (!front && handler != null) {
            // Removing first keeps a single pending re-check even when file events and polls also
            // refresh. In front, no re-check is queued; the next refresh comes from a file event
            // or poll.
            handler.removeCallbacks(refreshRun);
            handler.postDelayed(refreshRun, EMERG_REPEAT_MS);
        }
    }

    // ---------------- persisted dedup state ----------------

    private <T> void trim(Set<T> s) {
        while (s.size() > KEEP) s.remove(s.iterator().next());
    }

    private void loadSeen() {
        String text = read(seenFile);
        // Any content counts, even lines that fail to parse.
        haveSeenFile = !text.isEmpty();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq), val = line.substring(eq + 1).trim();
            try {
                switch (key) {
                    case "chat_seen_ms":   chatSeenMs = Long.parseLong(val); break;
                    case "mail_alerted_id":mailAlertedId = Long.parseLong(val); break;
                    case "text_alerted_ms":textAlertedMs = Long.parseLong(val); break;
                    case "emerg_seen": for (String v : val.split(","))
                        if (!v.isEmpty()) emergSeen.add(v); break;
                }
            } catch (NumberFormatException ignored) { /* unparseable value: keep the default */ }
        }
    }

    private void saveSeen() {
        StringBuilder s = new StringBuilder();
        s.append("chat_seen_ms=").append(chatSeenMs).append('\n');
        s.append("text_alerted_ms=").append(textAlertedMs).append('\n');
        s.append("mail_alerted_id=").append(mailAlertedId).append('\n');
        StringBuilder ids = new StringBuilder();
        for (String id : emergSeen) {
            if (ids.length() > 0) ids.append(',');
            ids.append(id);
        }
        s.append("emerg_seen=").append(ids).append('\n');
        // Writing to a temp file and renaming means a reader never sees a half-written
        // alerts_seen.txt.
        File tmp = new File(dir, "alerts_seen.txt.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(s.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "cannot save alerts_seen.txt", e);
            return;
        }
        if (!tmp.renameTo(seenFile)) Log.w(TAG, "cannot replace alerts_seen.txt");
        // Watermarks now exist, so a later baseline keeps them instead of resetting.
        haveSeenFile = true;
    }
}
