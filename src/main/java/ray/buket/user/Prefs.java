/*
 * Wraps one private SharedPreferences file named "user" in static getters and setters for the last
 * update version notified, the notice baseline and the last order details. Writes use apply, so
 * they reach disk asynchronously but are visible to later reads in the same process.
 */
package ray.buket.user;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private Prefs() {}
    private static SharedPreferences box(Context c) {
        return c.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static int otaNotified(Context c) { return box(c).getInt("ota_notified", 0); }
    public static void setOtaNotified(Context c, int v) { box(c).edit().putInt("ota_notified", v).apply(); }

    public static int noticeSeen(Context c) { return box(c).getInt("notice_seen", 0); }
    public static boolean noticeReady(Context c) { return box(c).getBoolean("notice_ready", false); }
    /**
     * Stores id and flag in one edit so the seen id and the ready flag always change together.
     */
    public static void markNotice(Context c, int id, boolean ready) {
        box(c).edit().putInt("notice_seen", id).putBoolean("notice_ready", ready).apply();
    }

    public static String lastOrder(Context c) { return box(c).getString("last_order", ""); }
    public static String lastPhone(Context c) { return box(c).getString("last_phone", ""); }
    public static String customerName(Context c) { return box(c).getString("customer_name", ""); }
    public static void rememberOrder(Context c, String id, String phone, String name) {
        box(c).edit().putString("last_order", id)
            .putString("last_phone", phone)
            .putString("customer_name", name)
            .apply();
    }
}
