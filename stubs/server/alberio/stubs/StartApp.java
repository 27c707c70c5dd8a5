// The README's start command (not a test: its name is outside Surefire's default patterns):
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Starts the stand-ins, launches the manifest's launcher activity as on a fresh install, follows each
// started activity and prints it (class, visible text, showing dialog), signs in as player / secret1
// on the Login screen and stops at the intro pages.
package alberio.stubs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import alberio.game.R;
import alberio.game.activities.LoginActivity;
import alberio.game.activities.PreviewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServerStub.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a7e1b3d4c60");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("alberio.game");
        assertNotNull("no launcher activity in the manifest", launch);
        Activity current = open(launch);
        Dialog dialog = null;
        boolean signedIn = false;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = open(next);
                if (current instanceof PreviewActivity) {
                    System.out.println("  preview URLs: " + next.getStringArrayListExtra("urls"));
                    return;
                }
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != dialog && d.isShowing()) {
                dialog = d;
                StringBuilder sb = new StringBuilder();
                texts(d.getWindow().getDecorView(), sb);
                System.out.print("  [dialog]\n" + sb);
            }
            if (current instanceof LoginActivity && !signedIn) {
                signedIn = true;
                ((EditText) current.findViewById(R.id.login_edt)).setText("player");
                ((EditText) current.findViewById(R.id.password_edt)).setText("secret1");
                System.out.println("  typed player / secret1, tapping Sign in");
                current.findViewById(R.id.btn_login).performClick();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the intro pages were not reached");
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        System.out.print("== " + cls.getSimpleName() + "\n" + sb);
        return a;
    }

    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) sb.append("  ").append(t.getText()).append('\n');
            else if (v instanceof EditText && t.getHint() != null) sb.append("  [").append(t.getHint()).append("]\n");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
