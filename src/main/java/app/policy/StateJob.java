package app.policy;

import com.glowfinity.moa_family.MainActivity;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/** Returns the stored session (kind 0) or the synced state (any other kind) as JSON text. */
public final class StateJob implements Function0<Object> {

    public final int kind;
    public final MainActivity activity;

    public StateJob(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Both branches block: kind 0 decrypts the stored session and any other kind calls
        // RemoteSync.sync. Null from kind 0 means no session is stored.
        switch (this.kind) {
            case 0:
                JSONObject session = new PolicyStore(this.activity, 1).getSession();
                if (session != null) {
                    return session.toString();
                }
                return null;
            default:
                return RemoteSync.sync(this.activity).toString();
        }
    }
}
