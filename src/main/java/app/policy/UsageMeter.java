package app.policy;

import android.content.Context;

import java.util.Objects;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsageMeter {
    /** Package currently in the foreground, or null. */
    public String currentApp;
    public final Context context;
    /** End of the last measured interval. */
    public long lastTimestamp;
    /** Whether the screen is on and in use. */
    public boolean interactive;

    /**
     * lastTimestamp starts at creation, so usage before the meter existed is never counted.
     */
    public UsageMeter(Context context) {
        this.context = context;
        this.lastTimestamp = System.currentTimeMillis();
        this.interactive = true;
    }

    /**
     * Adds the time since {@code lastTime} to {@code total} when the screen is interactive and the
     * foreground app is listed in the policy and not locked, then moves {@code lastTime} to {@code timestamp}.
     */
    public static final void accumulate(UsageMeter usageMeter, PolicyStore policyStore, Ref.LongRef total, Ref.LongRef lastTime, long timestamp) {
        try {
            String app = usageMeter.currentApp;
            if (usageMeter.interactive && app != null) {
                JSONObject policy = policyStore.getPolicy();
                if (policy != null) {
                    JSONArray apps = policy.optJSONArray("apps");
                    if (apps != null) {
                        IntRange range = RangesKt.until(0, apps.length());
                        // An empty apps list credits nothing.
                        if (!range.isEmpty()) {
                            IntIterator iterator = range.iterator();
                            do {
                                if (!iterator.hasNext()) {
                                    lastTime.element = timestamp;
                                    return;
                                }
                            } while (!Objects.equals(apps.getJSONObject(iterator.nextInt()).getString("id"), app));
                            // Re-reads the policy on every call. Once the entitlement is reached
                            // the app counts as locked and stops adding time.
                            if (!policyStore.isAppLocked(app)) {
                                long elapsed = timestamp - lastTime.element;
                                // A negative interval adds 0.
                                total.element = total.element + (elapsed < 0L ? 0L : elapsed);
                            }
                        }
                    }
                }
            }
            lastTime.element = timestamp;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
