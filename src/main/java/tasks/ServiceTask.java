package tasks;

import android.util.Log;

import app.policy.RemoteSync;

import com.glowfinity.moa_family.MoaGuardService;

/** Background work of the guard service; kind 3 syncs with the server. */
public final class ServiceTask implements Runnable {
    public final MoaGuardService service;
    public final int kind;

    public ServiceTask(MoaGuardService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3:
                try {
                    RemoteSync.sync(service);
                } catch (Throwable throwable) {
                    Log.w("MoaGuardService", "sync failed", throwable);
                }
                break;
        }
    }
}
