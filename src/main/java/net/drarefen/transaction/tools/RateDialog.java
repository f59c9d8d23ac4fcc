/*
 * Decides when to ask the user for a rating, keeping its schedule in Settings and its session
 * history as a stored set. init must run first: it records the session start in seconds, switches
 * everything off when the stored timeout is 0, and totals the recent sessions.
 * shouldShowRateDialog then checks the timeout, the successful trade count, the sessions and the
 * show count, and saveSession adds the current session to the set. "RateDialog.Timeout" holds -1
 * when absent, 0 when the prompt is off, and otherwise a Unix time in seconds before which the
 * prompt is not shown.
 */
package net.drarefen.transaction.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.tools.Settings;

public class RateDialog {

    /**
     * All periods are in seconds, matching the clock used here, which is
     * System.currentTimeMillis() / 1000.
     */
    private static final long RESHOW_PERIOD = 432000; //5 days
    private static final int SESSION_COUNT = 5;
    private static final long SESSION_DURATION = 600; //10 minutes
    private static final int MAX_SHOW_COUNT = 5;
    private static final long REMIND_PERIOD = 172800; // 2 days
    private static long sessionStart;
    private static int currentVersion = -1;
    private static long totalDuration;
    private static int sessionCount;
    private static HashSet<Session> sessions;
    private static boolean disabled;
    private static long installTime;

    /**
     * Returns true only when the build was upgraded from a stored version above 0. A stored 0
     * means a first run: the current version is saved and false is returned. With the need-update
     * flag set, an upgraded build moves the prompt five days past sessionStart, while an unchanged
     * or older build sets disabled for the rest of the process.
     */
    private static boolean checkVersionChange() {
        final int differenceVersion = 0;
        final int savedVersion = Settings.getInt("Build.Version", differenceVersion);

        if (Settings.getBoolean("RateDialog.NeedUpdate", false)) {
            if (savedVersion < currentVersion) {
                long timeout = sessionStart + RESHOW_PERIOD;
                Settings.putLong("RateDialog.Timeout", timeout);
                Settings.putInt("Build.Version", currentVersion);
            } else
                disabled = true;
        } else if (savedVersion == differenceVersion)
            Settings.putInt("Build.Version", currentVersion);
        else if (savedVersion < currentVersion && savedVersion != -1) {
            Settings.putInt("Build.Version", currentVersion);
            return true;
        }
        return false;
    }

    /**
     * init reads 0 as the off marker, and shouldShowRateDialog returns false on it at once.
     */
    public static void resetTimeout() {
        Settings.putLong("RateDialog.Timeout", 0L);
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    public static long getSessionStart() {
        return sessionStart;
    }

    public static long getTotalDuration() {
        return totalDuration;
    }

    /**
     * The prompt shows only if there have been at least 2 successful trades, this session is the
     * fifth or later within the window, total time is at least 600 s, and it has been shown no
     * more than 5 times. The first call, with no timeout stored, schedules the timeout 5 days ahead,
     * resets the show count and returns false.
     */
    public static boolean shouldShowRateDialog() {
        if (disabled)
            return false;

        long timeout = Settings.getLong("RateDialog.Timeout", -1L);
        long now = System.currentTimeMillis() / 1000;
        // The session time counted so far plus the time elapsed in this session.
        long duration = totalDuration + (now - sessionStart);

        // The first check with no timeout stored only schedules the prompt.
        if (timeout == -1L) {
            Settings.putLong("RateDialog.Timeout", now + RESHOW_PERIOD);
            resetShowCount();
            return false;
        } else if (timeout == 0 || timeout > now)
            return false;
        if (Settings.getLong("Trade.SuccessCounter", 0L) < 2)
            return false;
        // Example: sessionCount 4, totalDuration 500 and 150 s into this session give 4+1>=5 and
        // 650>=600, so the prompt shows if the count is at most 5.
        int showCount = Settings.getInt("RateDialog.ShowCount", 1);
        boolean show = sessionCount + 1 >= SESSION_COUNT && duration >= SESSION_DURATION && showCount <= MAX_SHOW_COUNT;
        // A count of 6, reached after five incrementShowCount calls, is reported as ignored. The
        // prompt is then moved 604800 s ahead and the count is reset, and show is false.
        if (showCount > MAX_SHOW_COUNT) {
            ApiService.trackReviewIgnore(totalDuration, sessionCount, installTime);
            Settings.putLong("RateDialog.Timeout", now + 604800L); // 7 days
            resetShowCount();
        }
        return show;

    }

    public static void postponeRate() {
        // REMIND_PERIOD * 15 = 2592000 s, which is thirty days from now.
        Settings.putLong("RateDialog.Timeout", System.currentTimeMillis() / 1000L + REMIND_PERIOD * 15);
    }

    private static void resetShowCount() {
        Settings.putInt("RateDialog.ShowCount", 1);
    }

    /**
     * currentBuildFileDate is in milliseconds and is stored in seconds. When the timeout is 0,
     * only disabled is set and the other fields keep their earlier values.
     */
    public static void init(int currentBuildVersion, long currentBuildFileDate) {
        final long disabledIndicator = 0L;

        if (Settings.getLong("RateDialog.Timeout", -1L) == disabledIndicator) {
            disabled = true;
            return;
        }

        sessionStart = System.currentTimeMillis() / 1000;
        sessionCount = 0;
        totalDuration = 0;
        installTime = currentBuildFileDate / 1000L;
        currentVersion = currentBuildVersion;

        Object savedSessions = Settings.getObject("RateDialog.SessionInfo");
        try {
            // The generic cast is unchecked: only a stored object that is not a HashSet fails
            // here, and then no history is used. A missing object stays null.
            sessions = (HashSet<Session>) savedSessions;
        }
        catch (ClassCastException e) {
            sessions = null;
        }
        if (sessions != null) {
            ArrayList<Session> deletes = new ArrayList<>();
            long lastStart;
            long duration;
            for (Session session : sessions) {
                if (session == null)
                    continue;
                lastStart = session.startTime;
                duration = session.duration;
                long timeStop = lastStart + duration;

                // sessions that ended 3 days ago or earlier are dropped
                if (sessionStart - timeStop >= 259200L) {
                    deletes.add(session);
                } else if (sessionStart - timeStop < 259200L) {
                    totalDuration = totalDuration + duration;
                    sessionCount++;
                }
            }
            // Removal waits until after the loop, because removing from a HashSet while iterating
            // over it throws ConcurrentModificationException.
            if (!deletes.isEmpty()) {
                sessions.removeAll(deletes);
            }
        }

        // After an upgrade, the prompt returns in two days if the kept sessions already meet the
        // count and 600 s; otherwise it returns in five days.
        if (checkVersionChange()) {
            if (sessionCount + 1 >= SESSION_COUNT && totalDuration >= SESSION_DURATION)
                Settings.putLong("RateDialog.Timeout", sessionStart + REMIND_PERIOD);
            else
                Settings.putLong("RateDialog.Timeout", sessionStart + RESHOW_PERIOD);
        }

    }

    /**
     * Sessions of 10 s or less are not kept. The whole set, including the entries loaded by init,
     * is written back on each call.
     */
    public static void saveSession() {
        final long minimalSessionLength = 10;

        if (disabled)
            return;
        final long systemTime = System.currentTimeMillis() / 1000;
        Session session = new Session();
        Session tmpSession = session;
        tmpSession.startTime = sessionStart;
        tmpSession.duration = systemTime - sessionStart;

        if (session.duration > minimalSessionLength) {
            if (sessions == null)
                sessions = new HashSet<>();
            sessions.add(session);
            Settings.putObject("RateDialog.SessionInfo", sessions);
        }
    }

    public static void markNeedUpdate() {
        // The flag is set before checkVersionChange so that its flag branch runs at once; that
        // branch reads sessionStart, which comes from init.
        Settings.setBoolean("RateDialog.NeedUpdate", true);
        checkVersionChange();
    }

    public static void incrementShowCount() {
        // Stops at MAX_SHOW_COUNT + 1, the value that shouldShowRateDialog treats as used up.
        int currentShowCount = Settings.getInt("RateDialog.ShowCount", 1);
        if (currentShowCount <= MAX_SHOW_COUNT)
            Settings.putInt("RateDialog.ShowCount", currentShowCount + 1);
    }

    /**
     * Serializable because the whole set is passed to Settings.putObject. startTime is Unix
     * seconds and duration is in seconds. Equality is object identity, so the set never merges two
     * entries.
     */
    private static class Session
        implements Serializable
    {

        public long startTime;

        public long duration;

        public Session() {
            startTime = 0L;
            duration = 0L;
        }

        public String toString() {
            return "Session started: " + NumberFormatter.formatTime(startTime * 1000L) + " ,duration: " + duration;
        }
    }


}
