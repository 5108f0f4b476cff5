package com.glowfinity.moa_family;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import app.policy.PolicyStore;
import app.policy.UsageMeter;
import app.policy.UsageTicker;

/** Counts a child's app usage once a second and sends locked apps home. */
public final class MoaGuardService extends AccessibilityService {
    /** Token of the session that usageMeter measures for. */
    public String lastToken;
    public UsageMeter usageMeter;
    /** Ticks counted; every 15th syncs. */
    public int tickCount;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private final UsageTicker ticker = new UsageTicker(this);

    @Override
    protected void onServiceConnected() {
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        handler.removeCallbacks(ticker);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    /** Sends the foreground app home when the policy locks it and it is not always allowed. */
    public void enforceTimeLimit() {
        String app = usageMeter == null ? null : usageMeter.currentApp;
        if (app != null && new PolicyStore(this, 0).isAppLocked(app) && !new PolicyStore(this, 2).getAllowedPackages().contains(app)) {
            performGlobalAction(GLOBAL_ACTION_HOME);
        }
    }
}
