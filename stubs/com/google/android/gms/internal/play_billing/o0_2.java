/*
 * Stand-in for a merged class of an obfuscated build that, under this name, keeps the stored wake-up
 * alarms: the SharedPreferences file that scheduling.AlarmScheduler writes (alarm id -> trigger time).
 */
package com.google.android.gms.internal.play_billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import scheduling.AlarmScheduler;

public final class o0_2 {

    /** The stored alarms: id -> trigger time in epoch milliseconds. */
    public static Map<Integer, Long> o(Context context) {
        Map<Integer, Long> alarms = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            alarms.put(Integer.valueOf(entry.getKey()), (Long) entry.getValue());
        }
        return alarms;
    }

    /** Drops the stored alarm with this id. */
    public static void p(Context context, int id) {
        prefs(context).edit().remove(String.valueOf(id)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AlarmScheduler.PREFS, Context.MODE_PRIVATE);
    }
}
