/*
 * Gives Updater an Activity to work with: onCreate hands itself to Updater.installFrom and
 * finishes immediately, whether or not an installer opened.
 */
package ray.buket.user;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Промежуточный экран обновления: открывает установщик для уже скачанного
 * APK и сразу закрывается.
 */
public class UpdateActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Updater.installFrom(this);
        finish();
    }
}
