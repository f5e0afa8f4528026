// Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity). The native engine and the game,
// libSDL2.so and libmain.so, don't exist here, so nothing is loaded or run: this plain activity
// keeps only the members that RaonActivity uses, so that the game screen's Java side runs.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The running SDL activity, or null when there is none. */
    protected static SDLActivity mSingleton;

    /** The native libraries that SDL would load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        Log.i(TAG, "stand-in: not loading " + String.join(", ", getLibraries()));
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }
}
