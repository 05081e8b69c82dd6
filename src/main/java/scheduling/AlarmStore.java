package scheduling;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored wake-up alarms: the SharedPreferences file that AlarmScheduler writes (alarm id -> trigger time).
 */
public final class AlarmStore {

    /** The stored alarms: id -> trigger time in epoch milliseconds. */
    public static Map<Integer, Long> getAll(Context context) {
        Map<Integer, Long> alarms = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            alarms.put(Integer.valueOf(entry.getKey()), (Long) entry.getValue());
        }
        return alarms;
    }

    /** Drops the stored alarm with this id. */
    public static void remove(Context context, int id) {
        prefs(context).edit().remove(String.valueOf(id)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AlarmScheduler.PREFS, Context.MODE_PRIVATE);
    }
}
