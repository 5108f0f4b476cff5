package com.glowfinity.moa_family;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.policy.PolicyStore;
import app.policy.RemoteSync;

import java.util.Objects;

import org.json.JSONObject;

/** Shares a child's location: runs in the foreground and posts each fix to the server. */
public final class MoaLocationService extends Service implements LocationListener {
    private static final String NOTIFICATION_CHANNEL = "moa_location";

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(NOTIFICATION_CHANNEL, "위치 공유", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("위치를 가족과 공유하고 있어요.")
                .setOngoing(true)
                .build();
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0f, this, Looper.getMainLooper());
    }

    /** Posts the fix on RemoteSync.executor while a child session is stored. */
    @Override
    public void onLocationChanged(Location location) {
        JSONObject session = new PolicyStore(this, 1).getSession();
        if (session == null || !Objects.equals(session.optString("role"), "child")) {
            return;
        }
        RemoteSync.executor.execute(() -> {
            try {
                RemoteSync.request(session, "/location", new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", (double) location.getAccuracy())
                        .put("time", location.getTime()));
            } catch (Exception e) {
                Log.w("MoaLocationService", "location post failed", e);
            }
        });
    }

    @Override
    public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
