/*
 * Saving turns the credential JSON into UTF-8 text, encrypts it, and stores one string of the form
 * base64(nonce) + ":" + base64(ciphertext) under a single preferences key; loading splits that
 * string and decrypts it with the same keystore alias. Only save creates the key, so load returns
 * null until a save has succeeded. The edge sequence number shares the same preferences file but
 * is stored as a plain long.
 */
package ai.jaldemex.mirasim;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * At-rest protection of the push-channel credential: AES-GCM with a key held in the
 * Android Keystore, ciphertext stored in SharedPreferences.
 *
 * <p><b>Failure is silent by design.</b> Any crypto/IO failure returns
 * {@code null}/no-op instead of throwing.
 */
final class ChannelCredentialStore {

    /**
     * Both save and load look up this alias, so renaming it makes every stored credential
     * unreadable and load returns null.
     */
    private static final String KEYSTORE_ALIAS = "mirasim.channel.credential";
    private static final String PREFS = "mirasim.channel";
    private static final String KEY_CREDENTIAL = "credential.v1";
    /** Persisted last edge sequence number. */
    private static final String KEY_LAST_EDGE_SEQ = "lastEdgeSeq.v1";
    /** Between the base64 nonce and ciphertext — cannot occur in standard base64. */
    private static final String SEP = ":";

    private ChannelCredentialStore() {}

    /**
     * Each call overwrites the previous payload; failures are only logged, using PREFS as the log
     * tag.
     */
    static void save(final Context ctx, final JSONObject credential) {
        try {
            final SecretKey key = obtainKey();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No nonce is passed in, so the cipher generates a fresh one for each save; it is read
            // back with getIV and stored because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            final byte[] iv = cipher.getIV();
            final byte[] ciphertext = cipher.doFinal(credential.toString().getBytes("UTF-8"));
            final String payload =
                    Base64.encodeToString(iv, Base64.NO_WRAP)
                            + SEP
                            + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            // apply() writes asynchronously and reports no failure, so a save can be lost without
            // any log entry.
            prefs(ctx).edit().putString(KEY_CREDENTIAL, payload).apply();
        } catch (final Exception e) {
            Log.w(PREFS, "credential save failed", e);
        }
    }

    /** Returns the credential, or {@code null} if absent, corrupted, or undecryptable. */
    static JSONObject load(final Context ctx) {
        try {
            final String payload = prefs(ctx).getString(KEY_CREDENTIAL, null);
            if (payload == null) return null;
            final int i = payload.indexOf(SEP);
            // Rejects a missing separator (-1) or an empty nonce part (0); for example, ":abc"
            // gives 0 and returns null.
            if (i <= 0) return null;
            final byte[] iv = Base64.decode(payload.substring(0, i), Base64.NO_WRAP);
            final byte[] ciphertext = Base64.decode(payload.substring(i + 1), Base64.NO_WRAP);

            final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Unlike obtainKey, this never creates a key, so a missing key means null rather than
            // a new empty store.
            final KeyStore.Entry entry = store.getEntry(KEYSTORE_ALIAS, null);
            if (!(entry instanceof KeyStore.SecretKeyEntry)) return null;
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    ((KeyStore.SecretKeyEntry) entry).getSecretKey(),
                    new GCMParameterSpec(128, iv));
            return new JSONObject(new String(cipher.doFinal(ciphertext), "UTF-8"));
        } catch (final Exception e) {
            return null; // tampered / key gone / restored from backup
        }
    }

    /** Removes the stored credential. */
    static void clear(final Context ctx) {
        // Only the ciphertext is removed; the Keystore key stays, so the next save reuses it.
        prefs(ctx).edit().remove(KEY_CREDENTIAL).apply();
    }

    /** 0 when never persisted. */
    static long lastEdgeSeq(final Context ctx) {
        return prefs(ctx).getLong(KEY_LAST_EDGE_SEQ, 0);
    }

    /** Persists the last edge sequence number. Not removed by {@link #clear}. */
    static void saveLastEdgeSeq(final Context ctx, final long seq) {
        prefs(ctx).edit().putLong(KEY_LAST_EDGE_SEQ, seq).apply();
    }

    private static SharedPreferences prefs(final Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the entry under the alias if there is one, otherwise generates a 256-bit AES key
     * limited to GCM with no padding; any exception goes back to save.
     */
    private static SecretKey obtainKey() throws Exception {
        final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        final KeyStore.Entry existing = store.getEntry(KEYSTORE_ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        final KeyGenerator keyGen =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGen.init(
                new KeyGenParameterSpec.Builder(
                                KEYSTORE_ALIAS,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
        return keyGen.generateKey();
    }
}
