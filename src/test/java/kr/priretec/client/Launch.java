package kr.priretec.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: what Android does when the user taps the app's icon, run under Robolectric with
 * {@code mvn -B test -Dtest=Launch} (the default test run leaves it out). It prints what the
 * screen shows until the game screen runs, or the retry button or a dialog shows, and then the
 * files that stand in the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final long LIMIT_MS = 10 * 60 * 1000;

    @Test
    public void tapTheIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String type = launch.getComponent().getClassName();
        // Each text that the screen shows is printed as it is set, from the moment it is built.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity a, Bundle saved) {
                if (a.getClass().getName().equals(type)) watch(a);
            }
            @Override public void onActivityCreated(Activity a, Bundle saved) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle out) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        Activity screen = start(launch);
        long end = System.currentTimeMillis() + LIMIT_MS;
        for (;; Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                System.out.println("stopped waiting after " + LIMIT_MS / 1000 + " s");
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                start(next);
                System.out.println("game screen running: " + RaonActivity.sRunning);
                break;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage()
                        + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                        + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
                break;
            }
            Button button = button(screen);
            if (button != null) {
                System.out.println("button: " + button.getText());
                break;
            }
        }
        System.out.println("files:");
        print(app.getFilesDir(), app.getFilesDir().getPath().length() + 1);
    }

    /** Starts the activity that the intent names, as Android would. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("start: " + intent.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** The texts that the screen shows, in order, a button's in brackets. */
    static List<String> shown(Activity screen) {
        List<String> out = new ArrayList<>();
        for (View v : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            if (v instanceof Button) out.add("[" + ((Button) v).getText() + "]");
            else if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The button that the screen shows, or null. */
    static Button button(Activity screen) {
        for (View v : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            if (v instanceof Button) return (Button) v;
        }
        return null;
    }

    private static List<View> views(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Prints each text that the screen's text views show, now and whenever it changes. */
    private static void watch(Activity screen) {
        for (View v : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            if (!(v instanceof TextView) || v instanceof Button) continue;
            TextView t = (TextView) v;
            if (t.length() > 0) System.out.println("screen: " + t.getText());
            t.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) { if (s.length() > 0) System.out.println("screen: " + s); }
            });
        }
    }

    private static void print(File dir, int cut) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) print(f, cut);
            else System.out.println("  " + f.getPath().substring(cut) + "  " + f.length() + " bytes");
        }
    }
}
