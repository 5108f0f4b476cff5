package app.policy;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders resolved activities by their display label. */
public final class AppLabelComparator implements Comparator<ResolveInfo> {
    public final PolicyStore store;

    public AppLabelComparator(PolicyStore store) {
        this.store = store;
    }

    @Override // java.util.Comparator
    public final int compare(ResolveInfo first, ResolveInfo second) {
        // Both labels are loaded on every call. storage must be a Context, so build this with a
        // mode 2 PolicyStore or the casts throw ClassCastException.
        return ComparisonsKt.compareValues(first.loadLabel(((Context) this.store.storage).getPackageManager()).toString(), second.loadLabel(((Context) this.store.storage).getPackageManager()).toString());
    }
}
