/*
 * Foreground service that posts the driver's GPS position to the dispatch server. onStartCommand
 * decides the mode: "Stop" unregisters, leaves the foreground and ends the service. Any other
 * action, or a null intent, shows the ongoing notification and subscribes to GPS updates. Every
 * update then builds one POST with the driver code, the stored credentials and the coordinates.
 * The listening flag keeps repeated Start commands, such as the periodic ones from SchedulerJjob,
 * from registering the listener twice.
 */
package com.ellavio.medtrans.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.Permissions;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Reports the signed-in driver's GPS position to the dispatch server while the driver works.
 * Started in the foreground with action "Start", ended with action "Stop".
 */
public class TestServices extends Service implements LocationListener {
    private static final int NOTIFICATION_ID = 4711;
    private static final String CHANNEL_ID = "location";
    /**
     * Updates come at least 60 000 ms and 50 m apart.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    private LocationManager locationManager;
    /**
     * This is true only between a successful requestLocationUpdates and removeUpdates. It guards
     * both calls.
     */
    private boolean listening = false;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a START_STICKY service with a null intent, and that restart is
        // treated as Start so tracking resumes.
        String action = intent != null ? intent.getAction() : "Start";
        if ("Stop".equals(action)) {
            stopListening();
            // true also removes the notification.
            stopForeground(true);
            stopSelf();
            // This stops the system from recreating the service after a deliberate stop.
            return START_NOT_STICKY;
        }
        // A service begun with startForegroundService must call startForeground promptly. This
        // happens before the permission check, so the notification appears even when no updates
        // can be requested.
        startForeground(NOTIFICATION_ID, buildNotification());
        startListening();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    private Notification buildNotification() {
        // Notification channels exist only from API 26. Creating an existing channel again does
        // not duplicate it, so doing this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Sharing your location with dispatch")
                .setOngoing(true)
                .build();
    }

    @SuppressLint("MissingPermission")
    private void startListening() {
        // Without location permission the service stays in the foreground but sends nothing.
        if (listening || !Permissions.hasLocationPermissions(this)) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Callbacks are delivered on the looper of the calling thread, here the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        listening = true;
    }

    private void stopListening() {
        // locationManager is set only when listening became true, so this never dereferences null.
        if (listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
    }

    /**
     * The session values are read again for each position, so a change of driver or domain takes
     * effect on the next update.
     */
    @Override
    public void onLocationChanged(Location location) {
        UserDataSingleton user = UserDataSingleton.getInstance(this);
        UserSessionManager um = new UserSessionManager();
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("driverID", user.drv_code);
        params.put("username", um.getmsg(this, "username"));
        params.put("password", um.getmsg(this, "password"));
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        // The action travels in the query string, while the credentials and coordinates go in the
        // POST body.
        String url = "https://" + user.domain + "/android/driver_schedule.php?action=updateDriver_Location";
        asHclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply is only logged and is decoded with the platform default charset.
                Log.d("LocationService", new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("LocationService", "position not sent: " + error);
            }
        });
    }

    /**
     * Provider state changes are ignored. Updates simply stop arriving while GPS is off.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
