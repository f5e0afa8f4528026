package kr.priretec.client;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import org.libsdl.app.SDLActivity;

/**
 * Main activity built on SDL's SDLActivity.
 */
public class RaonActivity extends SDLActivity {
    /**
     * True only between onCreate and onDestroy; volatile so reads on other threads see the latest
     * value.
     */
    public static volatile boolean sRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sRunning = true;
    }

    @Override
    protected void onDestroy() {
        sRunning = false;
        super.onDestroy();
    }

    @Override
    protected String[] getLibraries() {
        // Load libSDL2.so and libmain.so before SDLActivity calls SDL_main.
        return new String[] { "SDL2", "main" };
    }

    // ── keep-alive ──
    /** Native-side bridge: starts or stops the KeepAliveService so the OS
     *  doesn't kill the process while the user is away from the app. */
    public static void keepAlive(boolean on) {
        try {
            // mSingleton may be null before the activity exists.
            if (mSingleton == null) return;
            Intent i = new Intent(mSingleton, KeepAliveService.class);
            if (on) {
                // From API 26 a background start needs startForegroundService, which obliges the
                // service to call startForeground promptly; onStartCommand does so.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mSingleton.startForegroundService(i);
                else                                                mSingleton.startService(i);
            } else {
                // Stopping runs the service's onDestroy, which cancels its auto-stop timer.
                mSingleton.stopService(i);
            }
        } catch (Throwable t) {
            // Keep-alive is non-essential — never let it crash the client.
            Log.w("RAON", "keepAlive(" + on + "): " + t);
        }
    }

    /** Height in device pixels of the on-screen keyboard. Returns 0 when the
     *  IME is hidden or the height can't be determined. */
    public static int imeHeight() {
        try {
            if (mSingleton == null) return 0;
            View v = mSingleton.getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets wi = v.getRootWindowInsets();
                // Null insets, for a view not yet attached, report 0.
                return wi != null ? wi.getInsets(WindowInsets.Type.ime()).bottom : 0;
            }
            // Older API path — derive from the visible frame.
            Rect r = new Rect();
            v.getWindowVisibleDisplayFrame(r);
            // Keyboard height is the gap below the visible frame, e.g. 2400 - 1500 = 900 px;
            // clamped so it is never negative.
            return Math.max(0, v.getHeight() - r.bottom);
        } catch (Throwable t) {
            // Any failure reads as a hidden keyboard.
            return 0;
        }
    }
}
