/*
 * Starts the app here (README): Android's launcher intent opens ShopActivity under Robolectric,
 * against the server that buket.server names, and prints what its screen then shows. Its name keeps
 * it out of the test suite.
 */
package ray.buket.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        ShopActivity a = Robolectric.buildActivity(ShopActivity.class, launch).setup().get();
        StandIn.await(() -> ((RadioGroup) a.findViewById(R.id.products)).getChildCount() > 1
            || ((TextView) a.findViewById(R.id.status)).length() > 0);
        show(a.getWindow().getDecorView());
    }

    private static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) show(((ViewGroup) v).getChildAt(i));
        }
    }
}
