/*
 * Keeps location sharing running in a started, unbound service. createIntent packs the app key,
 * and onStartCommand initialises the shared LocationSharing instance with it and registers this
 * service as a listener; onDestroy unregisters it. When posting of location updates stops, the
 * share-my-location preference is turned off and its notification is cancelled.
 */
package com.valrorio.appviewer.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;

import java.util.List;

public class LocationSharingService extends Service implements LocationSharing.Listener {

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull EditorKey appKey) {
        Intent intent = new Intent(context, LocationSharingService.class);
        intent.putExtra("APP_KEY", appKey);
        return intent;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips setup. START_REDELIVER_INTENT asks the system to restart a killed
        // service with its last intent, so the app key is available again.
        if (intent != null) {
            EditorKey appKey = (EditorKey) intent.getSerializableExtra("APP_KEY");
            LocationSharing.initWithAppKey(appKey);
            LocationSharing.shared().addListener(this);
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        LocationSharing.shared().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onFriendsUpdated(List<Friend> friends) {
    }

    @Override
    public void onPostingLocationUpdatesStarted() {
    }

    @Override
    public void onPostingLocationUpdatesStopped() {
        // Keeps the stored preference in step with the SDK and removes the notification posted
        // under id 1234321. getSystemService can return null, hence the check.
        WhitelabelPrefsManager.getInstance().setShareMyLocation(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel(1234321);
        }
    }
}
