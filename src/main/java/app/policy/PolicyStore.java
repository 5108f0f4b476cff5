package app.policy;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.provider.Telephony;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import com.glowfinity.moa_family.MoaGuardService;

import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the policy, the session and device status. Each cast of storage assumes a mode:
 * SharedPreferences methods need mode 0 or 1, and Context methods need mode 2. A mismatched mode
 * throws ClassCastException.
 */
public final class PolicyStore {

    /** Guards the stored policy and the usage counter. */
    public static final Object LOCK = new Object();

    /** A SharedPreferences file, or for mode 2 the Context itself. */
    public final Object storage;

    /**
     * Mode 1 opens "moa_secure", which holds the session. Mode 2 keeps the Context. Any other
     * value opens "moa_device", which holds the policy and the used time.
     */
    public PolicyStore(Context context, int mode) {
        switch (mode) {
            case 1:
                this.storage = context.getSharedPreferences("moa_secure", Context.MODE_PRIVATE);
                return;
            case 2:
                this.storage = context;
                return;
            default:
                this.storage = context.getSharedPreferences("moa_device", Context.MODE_PRIVATE);
                return;
        }
    }

    /**
     * Stores the policy unless a newer one for the same device is already stored.
     * The used time carries over only when the device stays the same.
     */
    public final void applyPolicy(JSONObject update) throws JSONException {
        // The same lock guards UsageTicker's read-add-write of usedMillis, so neither write
        // overwrites the other.
        synchronized (LOCK) {
            JSONObject policy = getPolicy();
            // Accepts the update when nothing is stored, when the device differs, or when issuedAt
            // is not older. An equal issuedAt still overwrites: stored 100, update 100 is written.
            if (policy == null || !Objects.equals(policy.optString("deviceId"), update.getString("deviceId")) || policy.optLong("issuedAt") <= update.getLong("issuedAt")) {
                // usedTotal is in seconds and usedMillis in milliseconds: 90 becomes 90000.
                long usedMillis = update.getLong("usedTotal") * 1000;
                // On the same device the larger value wins, so locally counted time the server has
                // not yet seen is kept. On a new device the server value replaces it.
                boolean sameDevice = Objects.equals(policy != null ? policy.optString("deviceId") : null, update.getString("deviceId"));
                ((SharedPreferences) this.storage).edit().putString("policy", update.toString()).putLong("usedMillis", sameDevice ? Math.max(usedMillis, ((SharedPreferences) this.storage).getLong("usedMillis", 0L)) : usedMillis).commit();
            }
        }
    }

    public final boolean isAppLocked(String packageName) {
        try {
            JSONObject policy = getPolicy();
            if (policy == null) {
                return false;
            }
            // A policy without "apps" throws here, and the error is rethrown unchecked.
            JSONArray apps = policy.getJSONArray("apps");
            IntRange range = RangesKt.until(0, apps.length());
            ArrayList<JSONObject> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(range, 10));
            IntIterator it = range.iterator();
            while (it.hasNext()) {
                list.add(apps.getJSONObject(it.nextInt()));
            }
            JSONObject app;
            int size = list.size();
            int i = 0;
            // Finds the first app whose id matches. Apps not listed are never reported as locked.
            while (true) {
                if (i >= size) {
                    app = null;
                    break;
                }
                app = list.get(i);
                i++;
                if (Objects.equals(app.getString("id"), packageName)) {
                    break;
                }
            }
            if (app == null) {
                return false;
            }
            // Locked when the app is not allowed, the device is locked, a quiz is active,
            // expiresAt (epoch ms) has passed, or the used seconds reach entitlement. The division
            // truncates, so 59999 ms counts as 59 s.
            return !app.getBoolean("allowed") || policy.getBoolean("locked") || policy.getBoolean("quizActive") || System.currentTimeMillis() >= policy.getLong("expiresAt") || ((SharedPreferences) this.storage).getLong("usedMillis", 0L) / 1000 >= policy.getLong("entitlement");
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns null when no policy is stored. Malformed JSON throws.
     */
    public final JSONObject getPolicy() throws JSONException {
        String string = ((SharedPreferences) this.storage).getString("policy", null);
        if (string != null) {
            return new JSONObject(string);
        }
        return null;
    }

    /**
     * Returns null when no session is stored. A new key created below cannot decrypt earlier data,
     * so doFinal then fails the GCM tag check and throws.
     */
    public final JSONObject getSession() {
        try {
            String stored = ((SharedPreferences) this.storage).getString("session", null);
            if (stored == null) {
                return null;
            }
            // The stored value is the 12-byte GCM IV followed by the ciphertext.
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey("moa_session", null);
            SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
            if (secretKey == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder("moa_session", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
                secretKey = keyGenerator.generateKey();
            }
            // Data shorter than the 12-byte IV fails here, before the cipher is initialised.
            ArraysKt.copyOfRangeToIndexCheck(12, data.length);
            byte[] iv = Arrays.copyOfRange(data, 0, 12);
            // Uses a 128-bit tag, which is checked by doFinal.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            ArraysKt.copyOfRangeToIndexCheck(data.length, data.length);
            byte[] encrypted = Arrays.copyOfRange(data, 12, data.length);
            byte[] plain = cipher.doFinal(encrypted);
            return new JSONObject(new String(plain, Charsets.UTF_8));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final JSONObject getStatus() throws JSONException {
        JSONObject status = new JSONObject();
        // Requires mode 2.
        Context context = (Context) this.storage;
        boolean monitoring = false;
        status.put("usageAccess", context.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED);
        status.put("protection", isAccessibilityServiceEnabled());
        status.put("location", context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
        status.put("preciseLocation", context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED);
        status.put("backgroundLocation", context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED);
        // Always reported as 0.
        status.put("selectionCount", 0);
        // Monitoring needs both the accessibility service and usage access.
        if (isAccessibilityServiceEnabled()) {
            if (context.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                monitoring = true;
            }
        }
        status.put("monitoring", monitoring);
        // Reads "moa_device" directly, whatever this store's mode is.
        String message = context.getSharedPreferences("moa_device", Context.MODE_PRIVATE).getString("message", "");
        status.put("message", message != null ? message : "");
        return status;
    }

    /**
     * Counts only MoaGuardService from this package; a service of the same name in another package
     * does not match.
     */
    public final boolean isAccessibilityServiceEnabled() {
        String packageName = ((Context) this.storage).getPackageName();
        List<AccessibilityServiceInfo> services = ((Context) this.storage).getSystemService(AccessibilityManager.class).getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (services.isEmpty()) {
            return false;
        }
        Iterator<AccessibilityServiceInfo> it = services.iterator();
        while (it.hasNext()) {
            ServiceInfo serviceInfo = it.next().getResolveInfo().serviceInfo;
            if (Objects.equals(serviceInfo.packageName, packageName) && Objects.equals(serviceInfo.name, MoaGuardService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Packages that stay usable regardless of the policy: system UI, settings, dialer, SMS and launchers. */
    public final Set getAllowedPackages() {
        String[] defaults = new String[6];
        Context context = (Context) this.storage;
        defaults[0] = context.getPackageName();
        defaults[1] = "com.android.settings";
        defaults[2] = "com.android.systemui";
        defaults[3] = "com.google.android.permissioncontroller";
        defaults[4] = "com.android.permissioncontroller";
        defaults[5] = "com.android.emergency";
        // Keeps insertion order, and a package that fills two roles, such as a dialer that is also
        // a launcher, appears once.
        LinkedHashSet packages = new LinkedHashSet<>(MapsKt.mapCapacity(6));
        for (int i = 0; i < 6; i++) {
            packages.add(defaults[i]);
        }
        // The default dialer and SMS app are null when none is set, and are skipped.
        String defaultDialerPackage = context.getSystemService(TelecomManager.class).getDefaultDialerPackage();
        if (defaultDialerPackage != null) {
            packages.add(defaultDialerPackage);
        }
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultSmsPackage != null) {
            packages.add(defaultSmsPackage);
        }
        Intent home = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
        Iterator<ResolveInfo> it = context.getPackageManager().queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY).iterator();
        while (it.hasNext()) {
            packages.add(it.next().activityInfo.packageName);
        }
        return packages;
    }

    /**
     * Launchable apps that the policy can list, that is all but getAllowedPackages(), sorted by
     * label as [{"id": package, "name": label}]. Requires mode 2.
     */
    public final JSONArray getSelectableApps() throws JSONException {
        PackageManager packageManager = ((Context) this.storage).getPackageManager();
        Intent launcher = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        // Allowed packages are skipped, and so is a second launcher activity of the same package.
        Set seen = getAllowedPackages();
        ArrayList<ResolveInfo> apps = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, 0)) {
            if (seen.add(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
        apps.sort(new AppLabelComparator(this));
        JSONArray result = new JSONArray();
        for (ResolveInfo info : apps) {
            result.put(new JSONObject().put("id", info.activityInfo.packageName).put("name", info.loadLabel(packageManager).toString()));
        }
        return result;
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Lets checked exceptions such as JSONException or keystore errors escape from methods
        // that do not declare them. catch (RuntimeException) does not catch them.
        throw (T) thrown;
    }
}
