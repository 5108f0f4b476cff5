package app.policy;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders resolved activities by their display label. */
public final class AppLabelComparator implements Comparator {
    public final PolicyStore store;

    public AppLabelComparator(PolicyStore policyStore) {
        this.store = policyStore;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        ResolveInfo resolveInfo = (ResolveInfo) obj;
        PolicyStore policyStore = this.store;
        // Both labels are loaded on every call. storage must be a Context, so build this with a
        // mode 2 PolicyStore or the casts throw ClassCastException.
        return ComparisonsKt.compareValues(resolveInfo.loadLabel(((Context) policyStore.storage).getPackageManager()).toString(), ((ResolveInfo) obj2).loadLabel(((Context) policyStore.storage).getPackageManager()).toString());
    }
}
