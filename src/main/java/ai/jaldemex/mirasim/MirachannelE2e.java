/*
 * Holds one session's key exchange and sealing state. sec1 must run before onSec2, because onSec2
 * needs the private key that sec1 generated. seal and open only work after onSec2 has set both
 * keys, which ready reports. The host flag only swaps which derived key seals and which opens, so
 * a client instance and a host instance that each read the other's sec1 frame end up with matching
 * opposite keys. The instance fields are not synchronized.
 */
package ai.jaldemex.mirasim;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * End-to-end layer of a mirachannel session. The client sends {@link #sec1()} (an ephemeral
 * secp256r1 public key), the host answers {@code sec2} with its own; ECDH plus HKDF-SHA256
 * (salt = the credential's master secret) give one AES-256-GCM key per direction
 * ({@code mirachannel c2h}, {@code mirachannel h2c}). Sealed frames are
 * {@code {"type":"sec","iv","ct"}}; keys and bytes travel as Base64 NO_WRAP.
 */
final class MirachannelE2e {

    /**
     * One generator is shared by all instances to draw GCM IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** True on the host's end, which seals with h2c and opens with c2h. */
    private final boolean host;
    /**
     * Set by sec1 and null until then, so onSec2 cannot run first.
     */
    private KeyPair keyPair;
    /**
     * Both keys stay null until onSec2 runs, which is what ready checks.
     */
    private SecretKeySpec sealKey;
    private SecretKeySpec openKey;

    MirachannelE2e() {
        this(false);
    }

    MirachannelE2e(final boolean host) {
        this.host = host;
    }

    /** This end's ephemeral public key, {@code {"type":"sec1","pub"}}. */
    String sec1() throws Exception {
        final KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        // The public key is encoded as X.509 SubjectPublicKeyInfo, and onSec2 on the other end
        // decodes exactly that form.
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = gen.generateKeyPair();
        return new JSONObject().put("type", "sec1").put("pub", b64(keyPair.getPublic().getEncoded())).toString();
    }

    /** Derives both direction keys from the peer's public key and the master secret. */
    void onSec2(final JSONObject frame, final String masterSecret) throws Exception {
        final PublicKey peer = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(unb64(frame.getString("pub"))));
        final KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(peer, true);
        // The raw ECDH output, 32 bytes for P-256, serves only as HKDF input, never as a key
        // itself.
        final byte[] shared = agreement.generateSecret();
        // Both ends need the same master secret as well as the exchange; a different salt gives
        // different keys, and every open then fails the GCM tag check.
        final byte[] salt = masterSecret.getBytes(StandardCharsets.UTF_8);
        final SecretKeySpec c2h = new SecretKeySpec(hkdf(salt, shared, "mirachannel c2h"), "AES");
        final SecretKeySpec h2c = new SecretKeySpec(hkdf(salt, shared, "mirachannel h2c"), "AES");
        // A client seals with c2h and opens with h2c, and a host does the reverse, so what a host
        // seals, a client opens with h2c.
        sealKey = host ? h2c : c2h;
        openKey = host ? c2h : h2c;
    }

    boolean ready() {
        return sealKey != null;
    }

    /** Encrypts one message: {@code {"type":"sec","iv","ct"}} with a fresh 12-byte iv. */
    String seal(final String json) throws Exception {
        // 12 bytes is the standard GCM nonce size; drawing a random one per message keeps nonces
        // from repeating under one key.
        final byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal appends the 128-bit tag, so ct is 16 bytes longer than the UTF-8 plaintext.
        cipher.init(Cipher.ENCRYPT_MODE, sealKey, new GCMParameterSpec(128, iv));
        final byte[] ct = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("type", "sec").put("iv", b64(iv)).put("ct", b64(ct)).toString();
    }

    /** Decrypts a sealed frame; throws when it was not sealed by the peer's key or was altered. */
    String open(final JSONObject frame) throws Exception {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length must match the 128 bits used in seal.
        cipher.init(Cipher.DECRYPT_MODE, openKey, new GCMParameterSpec(128, unb64(frame.getString("iv"))));
        // doFinal throws AEADBadTagException when the tag check fails, for example after a single
        // flipped ciphertext bit.
        return new String(cipher.doFinal(unb64(frame.getString("ct"))), StandardCharsets.UTF_8);
    }

    /** HKDF-SHA256 (RFC 5869) with one 32-byte output block. */
    private static byte[] hkdf(final byte[] salt, final byte[] ikm, final String info) throws Exception {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // The extract step gives PRK = HMAC(salt, ikm).
        final byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info.getBytes(StandardCharsets.UTF_8));
        // The expand step gives T(1) = HMAC(PRK, info || 0x01); one 32-byte block is exactly an
        // AES-256 key.
        return mac.doFinal(new byte[] {1});
    }

    private static String b64(final byte[] bytes) {
        // NO_WRAP leaves out line breaks, so the value sits on one line inside the JSON string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] unb64(final String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
