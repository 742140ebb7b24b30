/*
 * Every activity reports foreground and background changes to the application through onResume and
 * onPause. On start, each one also initialises location sharing. If the application reports that
 * it has not been created, the activity restarts the app's launch activity, or posts an inactive
 * state event when the package has no launch intent.
 */
package com.valrorio.appviewer.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.StateEvent;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

public class BaseActivity extends AppCompatActivity
{
    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName()).withFeature(WhitelabelLogger.Feature.UI);

    @Override
    protected void onPause()
    {
        super.onPause();
        MeridianApplication.onAppBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeridianApplication.onAppForeground();
    }

    @Override
    protected void onStart() {
        MeridianApplication.initLocationSharing();
        super.onStart();
        // Relaunch the app when the application has not been created yet.
        if(!MeridianApplication.isCreated()) {
            // getLaunchIntentForPackage returns null when the package declares no launcher
            // activity, and that case is handled by the else branch.
            Intent i = getBaseContext().getPackageManager().
                    getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (i != null) {
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above the launch activity if it is
                // already in the task.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                StateEvent.inactive().post();
            }
        }
    }
}
