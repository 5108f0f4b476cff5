package app.policy;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.Process;

import com.glowfinity.moa_family.MoaGuardService;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

import tasks.ServiceTask;

/** Runs once a second on a child device: adds the counted usage time and syncs every 15 ticks. */
public final class UsageTicker implements Runnable {
    public final MoaGuardService service;

    public UsageTicker(MoaGuardService moaGuardService) {
        this.service = moaGuardService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JSONObject session = new PolicyStore(this.service, 1).getSession();
        if (Objects.equals(session == null ? null : session.optString("role"), "child")) {
            // A changed token means a new sign-in. A fresh meter starts measuring from now, so
            // time before it is not counted.
            if (!Objects.equals(this.service.lastToken, session.optString("token"))) {
                this.service.usageMeter = new UsageMeter(this.service);
                this.service.lastToken = session.optString("token");
            }
            // Without usage access no time is added, but limits are still enforced and the sync
            // counter still advances.
            if (this.service.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), this.service.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                SharedPreferences sharedPreferences = this.service.getSharedPreferences("moa_device", Context.MODE_PRIVATE);
                UsageMeter usageMeter = this.service.usageMeter;
                if (usageMeter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("meter");
                }
                Context context = usageMeter.context;
                long now = System.currentTimeMillis();
                long used = 0;
                // This tick adds nothing.
                if (now < usageMeter.lastTimestamp) {
                    // The clock went backwards: restart measuring from now.
                    usageMeter.lastTimestamp = now;
                    usageMeter.currentApp = null;
                } else {
                    PolicyStore policyStore = new PolicyStore(context, 0);
                    UsageEvents events = context.getSystemService(UsageStatsManager.class).queryEvents(usageMeter.lastTimestamp, now);
                    UsageEvents.Event event = new UsageEvents.Event();
                    Ref.LongRef lastTime = new Ref.LongRef();
                    lastTime.element = usageMeter.lastTimestamp;
                    Ref.LongRef total = new Ref.LongRef();
                    // For each event the timestamp is clamped into the window, the time up to it
                    // is credited under the state before the event, and then the event is applied.
                    // Swapping the order would credit the interval to the next app. Resumed and
                    // paused activities set and clear the foreground app; the screen and keyguard
                    // events mark the screen in use or not.
                    while (events.hasNextEvent()) {
                        events.getNextEvent(event);
                        long timestamp = event.getTimeStamp();
                        long start = usageMeter.lastTimestamp;
                        if (start > now) {
                            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + now + " is less than minimum " + start + ".");
                        }
                        if (timestamp < start) {
                            timestamp = start;
                        } else if (timestamp > now) {
                            timestamp = now;
                        }
                        UsageMeter.accumulate(usageMeter, policyStore, total, lastTime, timestamp);
                        switch (event.getEventType()) {
                            case UsageEvents.Event.ACTIVITY_RESUMED:
                                usageMeter.currentApp = event.getPackageName();
                                break;
                            case UsageEvents.Event.ACTIVITY_PAUSED:
                                if (Objects.equals(usageMeter.currentApp, event.getPackageName())) {
                                    usageMeter.currentApp = null;
                                    break;
                                } else {
                                    break;
                                }
                            case UsageEvents.Event.SCREEN_INTERACTIVE:
                            case UsageEvents.Event.KEYGUARD_HIDDEN:
                                usageMeter.interactive = true;
                                break;
                            case UsageEvents.Event.SCREEN_NON_INTERACTIVE:
                            case UsageEvents.Event.KEYGUARD_SHOWN:
                                usageMeter.interactive = false;
                                break;
                        }
                    }
                    // If the screen is off now, the stretch after the last event is not counted.
                    if (!context.getSystemService(PowerManager.class).isInteractive()) {
                        usageMeter.interactive = false;
                    }
                    // Credits from the last event up to now.
                    UsageMeter.accumulate(usageMeter, policyStore, total, lastTime, now);
                    usageMeter.lastTimestamp = now;
                    used = total.element;
                }
                // "moa_device" is the file PolicyStore mode 0 uses. The shared lock keeps
                // applyPolicy from overwriting this addition.
                synchronized (PolicyStore.LOCK) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (used < 0) {
                        used = 0;
                    }
                    editor.putLong("usedMillis", sharedPreferences.getLong("usedMillis", 0L) + used).commit();
                }
            }
            this.service.enforceTimeLimit();
            // Counts ticks and syncs on the 15th, 30th and so on, which is roughly every 15 s plus
            // run time.
            int ticks = this.service.tickCount + 1;
            this.service.tickCount = ticks;
            if (ticks % 15 == 0) {
                RemoteSync.executor.execute(new ServiceTask(this.service, 3));
            }
        }
        // Reposted for every role, so polling continues until the handler's callbacks are removed.
        this.service.handler.postDelayed(this, 1000L);
    }
}
