package com.glowfinity.moa_family;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import app.barcode.CallbackRouter;
import app.policy.RemoteSync;

import channels.CallResult;

import helpers.KeyHandledCallback;

import java.util.Map;

import kotlin.jvm.functions.Function0;

import messaging.Messenger;

import org.json.JSONObject;

import webview.InstanceManagerApi;
import webview.InstanceRegistrar;
import webview.InstanceStore;

/** Hosts the app's UI channel, the web-view instance manager and the key-event channel. */
public class MainActivity extends Activity {
    /** The channel that the UI calls; CallbackRouter.onCall answers it. */
    public static final String CHANNEL = "com.glowfinity.moa_family/app";

    /** Tag of the routers that this activity owns. */
    private static final int ROUTER_TAG = 19;

    public Messenger messenger;
    public InstanceManagerApi instanceManager;
    /** The requestLocation call, answered when the permission result for request 401 comes. */
    public CallResult pendingLocationResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger();
        messenger.setCallHandler(CHANNEL, new CallbackRouter(ROUTER_TAG, this));
        instanceManager = new InstanceManagerApi(new InstanceRegistrar(new InstanceStore()), messenger);
    }

    /** Produces on RemoteSync.executor and answers on the main thread. */
    public static void runInBackground(CallResult result, Function0<?> producer) {
        Handler main = new Handler(Looper.getMainLooper());
        RemoteSync.executor.execute(() -> {
            try {
                Object value = producer.invoke();
                main.post(() -> result.success(value));
            } catch (Throwable throwable) {
                String message = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
                main.post(() -> result.error("error", message, null));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallResult result = pendingLocationResult;
        if (requestCode == 401 && result != null) {
            pendingLocationResult = null;
            result.success(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /** Key events go to the UI first; one that it does not handle gets the Activity's own handling. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        JSONObject message = new JSONObject(Map.of(
                "type", event.getAction() == KeyEvent.ACTION_UP ? "keyup" : "keydown",
                "keymap", "android",
                "keyCode", event.getKeyCode(),
                "scanCode", event.getScanCode(),
                "metaState", event.getMetaState(),
                "codePoint", event.getUnicodeChar()));
        KeyHandledCallback callback = handled -> {
            if (!handled) {
                MainActivity.super.dispatchKeyEvent(event);
            }
        };
        messenger.send("flutter/keyevent", message, new CallbackRouter(18, new CallbackRouter(ROUTER_TAG, callback)));
        return true;
    }
}
