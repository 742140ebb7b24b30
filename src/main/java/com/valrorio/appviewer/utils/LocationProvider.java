/*
 * Wraps the fused location client. startLocationUpdates stores the listener, checks fine location
 * permission and registers this object as the callback. onLocationResult forwards each result to
 * that listener, and stopLocationUpdates unregisters it. The listener is held only through a
 * WeakReference, so once nothing else references it, it can be collected and later results are
 * dropped. Each start should be paired with a stop, because the client keeps this object
 * registered until removeLocationUpdates is called.
 */
package com.valrorio.appviewer.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

public class LocationProvider extends LocationCallback
{
   private final static WhitelabelLogger logger = WhitelabelLogger.getLogger("LocationProvider");
   private WeakReference<LocationListener> callback;
   private FusedLocationProviderClient fusedClient;

   public interface LocationListener {
      void onLocationResult(LocationResult locationResult);
   }

   public LocationProvider() { }

   /**
    * Returns false without subscribing when fine location is not granted. The listener and client
    * are still stored in that case, so a later stopLocationUpdates call still calls
    * removeLocationUpdates on the client.
    */
   public boolean startLocationUpdates(Context context, LocationListener listener) {
      callback = new WeakReference<>(listener);

      fusedClient = LocationServices.getFusedLocationProviderClient(context);
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
         return false;
      }
      LocationRequest request = LocationRequest.create();
      // Zero interval and zero smallest displacement ask for updates as often as the provider
      // delivers them, with no minimum movement between fixes.
      request.setInterval(0L);
      request.setSmallestDisplacement(0.0F);
      request.setPriority(100);
      //noinspection ConstantConditions
      fusedClient.requestLocationUpdates(request, this, null);
      return true;
   }

   /**
    * Results that arrive before any start, or after the listener has been collected, are silently
    * ignored.
    */
   @Override
   public void onLocationResult(LocationResult result) {
      if (callback != null && callback.get() != null) {
         callback.get().onLocationResult(result);
      }
   }

   /**
    * fusedClient is cleared after a successful removal, so repeated calls do nothing. If removal
    * throws, the exception is logged, the client stays set, and a later call tries again.
    */
   public void stopLocationUpdates() {
      if (fusedClient != null) {
         try {
            fusedClient.removeLocationUpdates(this);
            fusedClient = null;
         } catch (Exception e) {
            logger.info(" Exception while removeLocationUpdates", e);
         }
      }
   }
}
