/*
 * Loads the app/form to license group control table from a JSON resource on the classpath and
 * turns its current and latest arrays into two row collections. Separately, it encrypts and
 * decrypts strings with AES-GCM under one key hashed from a fixed seed, packing the IV and the
 * cipher text into one Base64 string.
 */
package kd.bos.license.config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the license control table and encrypts/decrypts the service's small secrets.
 * The table is the classpath resource license-group-ctrl.json:
 * {"current":[{"appId":..,"bizObjId":..,"groupId":..}], "latest":[...]}.
 */
public final class LicenseConfigHelper {

    private static final String CONFIG_RESOURCE = "license-group-ctrl.json";

    // The cipher key is SHA-256 of this project constant.
    private static final String KEY_SEED = "kd.bos.license.config/LicenseConfigHelper/v1";
    private static final int IV_LEN = 12;

    private LicenseConfigHelper() {
    }

    public static LicenseConfig getLicenseConfig() {
        JSONObject root;
        // The resource name has no leading slash and is resolved from the classpath root; the
        // table is read and parsed anew on every call, with nothing cached.
        try (InputStream in = LicenseConfigHelper.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("license control table not found: " + CONFIG_RESOURCE);
            }
            root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG_RESOURCE, e);
        }
        // A missing current or latest array gives an empty collection, not null.
        return new LicenseConfig(rows(root.getJSONArray("current")), rows(root.getJSONArray("latest")));
    }

    private static AppBizObjGroupCollection rows(JSONArray array) {
        AppBizObjGroupCollection col = new AppBizObjGroupCollection();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject row = array.getJSONObject(i);
                // A row lacking a key gets null for that field; the row is still added.
                col.add(new AppBizObjGroupInfo(row.getString("appId"), row.getString("bizObjId"), row.getString("groupId")));
            }
        }
        return col;
    }

    /** AES-GCM; the result is Base64 of a random 12-byte IV followed by the cipher text. Null stays null. */
    public static String StringToEncryString(String plaintext) {
        if (plaintext == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LEN];
            // A fresh random IV per call means the same plaintext encrypts to a different string
            // each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // doFinal appends the 16-byte tag, so 3 bytes of UTF-8 become 19; adding the 12-byte
            // IV gives 31 bytes and 44 Base64 characters.
            byte[] enc = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LEN + enc.length];
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(enc, 0, out, IV_LEN, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    /** Reverses StringToEncryString; text not made by it raises IllegalArgumentException. Null stays null. */
    public static String EncryStringToString(String ciphertext) {
        if (ciphertext == null) {
            return null;
        }
        try {
            byte[] in = Base64.getDecoder().decode(ciphertext.trim());
            // Twelve bytes or fewer cannot hold an IV plus any cipher text, so this check runs
            // before the cipher is set up.
            if (in.length <= IV_LEN) {
                throw new IllegalArgumentException("not an encrypted string");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LEN));
            return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("not an encrypted string", e);
        }
    }

    private static SecretKeySpec key() throws Exception {
        // SHA-256 yields 32 bytes, so the key is AES-256; it is recomputed on each call.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
