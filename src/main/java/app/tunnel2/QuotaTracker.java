/*
 * Counts bytes used per calendar day in a process-wide counter and saves it to shared preferences
 * together with the day it belongs to. initialize must run first. Until then getPrefs returns
 * null, saveUsage does nothing, the setting getters return their defaults (enabled, 10 GB) and
 * shouldWarnQuotaToday returns false. rollDayIfChanged resets the counter when the local date
 * changes, and saveUsage throttles unforced writes.
 */
package app.tunnel2;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicLong;

public final class QuotaTracker {
    public static volatile Context appContext = null;
    public static final QuotaTracker INSTANCE;
    public static volatile long lastSaveMs;
    public static final AtomicLong usedBytes;
    public static volatile String today;

    static {
        QuotaTracker quotaTracker = new QuotaTracker();
        INSTANCE = quotaTracker;
        usedBytes = new AtomicLong(0L);
        today = "";
    }

    public final synchronized void initialize(ContextWrapper context) {
        // Only the first call has any effect; later calls keep the existing context and counter.
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        Context ctx = appContext;
        kotlin.jvm.internal.Intrinsics.checkNotNull(ctx);
        SharedPreferences sp = ctx.getSharedPreferences("ev_vpn_prefs", 0);
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which is compared as a plain string
        // with the stored day.
        String currentDay = LocalDate.now().toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(currentDay, "toString(...)");
        String savedDay = sp.getString("quota_day", "");
        if (savedDay == null) {
            savedDay = "";
        }
        // A count saved under another day is discarded, so usage starts again from 0.
        if (savedDay.equals(currentDay)) {
            usedBytes.set(sp.getLong("quota_used_bytes", 0L));
        } else {
            usedBytes.set(0L);
        }
        today = currentDay;
        // A forced save writes the new day at once, even before any usage is added.
        saveUsage(true);
    }

    public static boolean isQuotaEnabled() {
        SharedPreferences sp = getPrefs();
        return sp != null ? sp.getBoolean("quota_enabled", true) : true;
    }

    public static int getQuotaLimitGb() {
        SharedPreferences sp = getPrefs();
        return sp != null ? sp.getInt("quota_limit_gb", 10) : 10;
    }

    public final void rollDayIfChanged() {
        String currentDay = LocalDate.now().toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(currentDay, "toString(...)");
        // This check runs without the lock as a fast path and is repeated under the lock, so only
        // one thread resets the counter when the day changes.
        if (!currentDay.equals(today)) {
            synchronized (this) {
                if (!currentDay.equals(today)) {
                    today = currentDay;
                    usedBytes.set(0L);
                    saveUsage(true);
                }
            }
        }
    }

    // True only for the first call on a given day.
    public static boolean shouldWarnQuotaToday() {
        SharedPreferences sp = getPrefs();
        if (sp == null) return false;
        String todayStr = LocalDate.now().toString();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(todayStr, "toString(...)");
        String lastWarned = sp.getString("quota_warned_day", "");
        if (kotlin.jvm.internal.Intrinsics.areEqual(lastWarned, todayStr)) {
            return false;
        }
        sp.edit().putString("quota_warned_day", todayStr).apply();
        return true;
    }

    // Unless forced, writes at most once every 5 seconds.
    public static void saveUsage(boolean force) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastSaveMs starts at 0, so the first unforced call always writes. Example: after a save
        // at time T, a call at T+3000 ms is skipped and one at T+5000 ms writes.
        if (!force && now - lastSaveMs < 5000) {
            return;
        }
        lastSaveMs = now;
        sp.edit().putString("quota_day", today).putLong("quota_used_bytes", usedBytes.get()).apply();
    }

    public static SharedPreferences getPrefs() {
        Context ctx = appContext;
        return ctx != null ? ctx.getSharedPreferences("ev_vpn_prefs", 0) : null;
    }
}
