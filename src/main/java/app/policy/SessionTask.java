package app.policy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import bridge.CallArguments;

import com.glowfinity.moa_family.MainActivity;
import com.glowfinity.moa_family.MoaLocationService;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * Kind 0 signs in with the given endpoint and token and stores the encrypted session;
 * kind 1 logs out and clears the local data.
 */
public final class SessionTask implements Function0<Object> {

    public final int kind;
    public final CallArguments arguments;
    public final MainActivity activity;

    /**
     * The two constructors differ only in parameter order, and that order picks the kind: activity
     * first means logout, arguments first means sign-in.
     */
    public SessionTask(MainActivity activity, CallArguments arguments) {
        this.kind = 1;
        this.activity = activity;
        this.arguments = arguments;
    }

    public SessionTask(CallArguments arguments, MainActivity activity) {
        this.kind = 0;
        this.arguments = arguments;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 1: {
                    JSONObject session = new PolicyStore(this.activity, 1).getSession();
                    if (session != null) {
                        try {
                            // The server logout runs before any local cleanup, so a rejected
                            // request leaves local data intact.
                            RemoteSync.request(session, "/logout", new JSONObject().put("permit", (String) this.arguments.argument("permit")));
                        } catch (ApiException e) {
                            // An expired session still lets a non-child device log out locally.
                            if (e.code != 401) {
                                throw e;
                            }
                            // A child device with an expired session must not clear itself
                            // locally.
                            if (Objects.equals(session.getString("role"), "child")) {
                                throw e;
                            }
                        }
                    }
                    // Local cleanup also runs when no session was stored.
                    this.activity.stopService(new Intent(this.activity, MoaLocationService.class));
                    this.activity.getSharedPreferences("moa_secure", Context.MODE_PRIVATE).edit().remove("session").commit();
                    this.activity.getSharedPreferences("moa_device", Context.MODE_PRIVATE).edit().clear().commit();
                    return null;
                }
                default: {
                    String endpoint = (String) this.arguments.argument("endpoint");
                    if (endpoint == null) {
                        throw new IllegalArgumentException("서버 주소가 없어요.");
                    }
                    String token = (String) this.arguments.argument("token");
                    if (token == null) {
                        throw new IllegalArgumentException("세션이 없어요.");
                    }
                    JSONObject credentials = new JSONObject().put("endpoint", endpoint).put("token", token);
                    // The state is fetched with the bare credentials before anything is saved, so
                    // a rejected token leaves the stored session unchanged.
                    JSONObject state = RemoteSync.request(credentials, "/state", null);
                    JSONObject stored = new PolicyStore(this.activity, 1).getSession();
                    JSONObject family = state.getJSONObject("family");
                    String familyId = family.getString("id");
                    // A device already signed in as a child can only sign in to the same family
                    // again. A different family throws before anything is written.
                    if (Objects.equals(stored != null ? stored.optString("role") : null, "child") && !Objects.equals(stored.optString("familyId"), familyId)) {
                        throw new IllegalArgumentException("연결된 가족의 보호자 인증이 필요해요.");
                    }
                    // role and familyId are stored with the session because logout and the check
                    // above read them.
                    credentials.put("role", state.getString("role")).put("familyId", familyId);
                    SharedPreferences sharedPreferences = this.activity.getSharedPreferences("moa_secure", Context.MODE_PRIVATE);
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
                    // No IV is supplied, so the cipher makes a fresh one, which is stored with the
                    // ciphertext.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    byte[] iv = cipher.getIV();
                    byte[] encrypted = cipher.doFinal(credentials.toString().getBytes(Charsets.UTF_8));
                    // The session is stored as the IV followed by the ciphertext.
                    byte[] payload = Arrays.copyOf(iv, iv.length + encrypted.length);
                    System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
                    // The layout must match getSession, which reads the first 12 bytes as the IV
                    // and decodes the same Base64 flag.
                    sharedPreferences.edit().putString("session", Base64.encodeToString(payload, Base64.NO_WRAP)).commit();
                    // A child stores the policy. Any other role stops location and clears device
                    // data, so a former child device loses its policy and used time.
                    if (Objects.equals(credentials.getString("role"), "child")) {
                        new PolicyStore(this.activity, 0).applyPolicy(state.getJSONObject("policy"));
                    } else {
                        this.activity.stopService(new Intent(this.activity, MoaLocationService.class));
                        this.activity.getSharedPreferences("moa_device", Context.MODE_PRIVATE).edit().clear().commit();
                    }
                    return null;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
