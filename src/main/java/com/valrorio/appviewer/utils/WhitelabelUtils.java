/*
 * Watches connectivity broadcasts for each activity class and shows a snackbar, with a button that
 * opens system settings, when the network is missing or poor. `registerConnectivityReceiver`
 * stores one receiver per activity class and replaces any earlier one. On each connectivity
 * broadcast the receiver runs `checkConnectionAndNotify`, which updates the snackbar, and then
 * passes the result to the listener. `unregisterConnectivityReceiver` dismisses the snackbar and
 * drops the receiver. `isConnected` answers the same question with no UI. The receiver map and the
 * single snackbar are static, so all activities share them.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;

import ca.senecacollege.navigate.R;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Map;

public class WhitelabelUtils {

  private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("WhitelabelUtils");
  /**
   * Keyed by getSimpleName, so two activity classes with the same simple name in different
   * packages share one entry and replace each other's receiver.
   */
  private static Map<String, ConnectivityReceiver> receivers = new HashMap<>();
  /**
   * One snackbar reference for the whole app, replaced by each new message and cleared by a
   * connected check or by unregistering.
   */
  private static Snackbar snackbar;

  /**
   * Dismisses the shared snackbar whichever activity shows it; if the class has no receiver, that
   * is all it does.
   */
  public static void unregisterConnectivityReceiver(Activity activity) {
    try {
      if (snackbar != null) {
        snackbar.dismiss();
        snackbar = null;
      }
      // The listener is cleared before unregistering so a broadcast already in flight no longer
      // calls back into the activity; the receiver is unregistered from the activity it was
      // registered with, which may be another instance of the same class. Any failure during
      // unregistering is swallowed.
      ConnectivityReceiver receiver = receivers.get(activity.getClass().getSimpleName());
      if (receiver != null) {
        receiver.listener = null;
        receivers.remove(activity.getClass().getSimpleName());
        receiver.activity.unregisterReceiver(receiver);
      }
    } catch (Throwable e) {}
  }

  /**
   * Unregistering the earlier receiver for the same class also dismisses the current snackbar
   * before the new receiver is stored and registered.
   */
  public static void registerConnectivityReceiver(Activity activity, ConnectivityListener connectivityListener) {
    if (receivers.get(activity.getClass().getSimpleName()) != null) {
      unregisterConnectivityReceiver(activity);
    }
    ConnectivityReceiver receiver = new ConnectivityReceiver(activity, connectivityListener);
    receivers.put(activity.getClass().getSimpleName(), receiver);
    try {
      activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    } catch (Throwable e) {}
  }

  /**
   * Keeps the activity that hosts its snackbars and that it must be unregistered from, and a
   * listener that unregistering sets to null.
   */
  private static class ConnectivityReceiver extends BroadcastReceiver {

    Activity activity;
    ConnectivityListener listener;
    ConnectivityReceiver(Activity activity, ConnectivityListener listener) {
      this.activity = activity;
      this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The snackbar is updated before the listener runs, and the listener gets the value from
      // checkConnectionAndNotify, which is false while a network is still connecting.
      if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        boolean isConnected = checkConnectionAndNotify(context, activity);
        if (listener != null) {
          listener.onConnectivityChanged(isConnected);
        }
      }
    }
  }

  /**
   * True only when an active network exists and is fully connected; a network that is still
   * connecting counts as offline.
   */
  public static boolean isConnected(Context context) {
    boolean connected = false;
    ConnectivityManager mgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (mgr != null) {
      NetworkInfo info = mgr.getActiveNetworkInfo();
      connected = (info != null && info.isConnected());
    }
    return connected;
  }

  /**
   * With a network connected or connecting, it clears any snackbar, shows a long poor-link message
   * if the state is VERIFYING_POOR_LINK, and returns isConnected. For example, a connecting
   * network clears the message but returns false. With no manager or no network, it shows an
   * indefinite no-internet message and returns false.
   */
  public static boolean checkConnectionAndNotify(Context context, final Activity activity) {
    boolean isConnected = false;
    ConnectivityManager mgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (mgr != null) {
      NetworkInfo info = mgr.getActiveNetworkInfo();
      isConnected = (info != null && info.isConnectedOrConnecting());
      if (isConnected) {
        if (snackbar != null) {
          snackbar.dismiss();
          snackbar = null;
        }
        if (info.getDetailedState() == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
          snackbar = Snackbar.make(
              activity.findViewById(android.R.id.content),
              activity.getString(R.string.error_poor_internet),
              Snackbar.LENGTH_LONG);
          snackbar.setAction("SETTINGS", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Opens the system settings screen; request code 0 is what the activity's
              // onActivityResult receives.
              activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            }
          });
          snackbar.show();
        }
        return info.isConnected();
      }
    }
    // Reached only when there is no connectivity manager or no network that is connected or
    // connecting.
    if (!isConnected) {
      // LENGTH_INDEFINITE keeps this message up until a later connected check or unregistering
      // dismisses it.
      snackbar = Snackbar.make(
          activity.findViewById(android.R.id.content),
          activity.getString(R.string.error_no_internet),
          Snackbar.LENGTH_INDEFINITE);
      snackbar.setAction("SETTINGS", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
      });
      snackbar.show();
    }
    return isConnected;
  }

  /**
   * Receives the boolean from each broadcast's connection check.
   */
  public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
  }
}
