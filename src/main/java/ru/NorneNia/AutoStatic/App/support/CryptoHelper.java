/*
 * Generates random tokens, encodes and decodes strings, and produces salted SHA-512 hashes, taking
 * every key, alphabet and error-message fragment from an AppSignatureHelper built in the
 * constructor, so the constructor must succeed before any method is used. Each method records a
 * step marker as it runs. On any exception it rethrows a RuntimeException whose message joins
 * log_tag, a decoded method fragment, versionInfo, the step and the original error. encrypt and
 * decrypt derive their key the same way, and verify reruns hash on the candidate and compares the
 * outputs.
 */
package ru.NorneNia.AutoStatic.App.support;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.R;

public final class CryptoHelper {
    private AppSignatureHelper settings;
    private String log_tag;
    private String versionInfo;

    public CryptoHelper(final Context context) {
        String step = "1";
        try {
            settings = new AppSignatureHelper(context);
            final Resources resources = context.getResources();
            step = "2";
            log_tag = settings.decodeEntry(386);
            versionInfo = resources.getString(R.string.vers_dbg);
        } catch(Exception e) {
            // If the failure comes before versionInfo is read, concatenation writes "null" in its
            // place; step 1 means building settings failed, and step 2 means reading the entries
            // or resources failed.
            throw new RuntimeException("[007"+versionInfo+step+"\n" + e.toString() + "]");
        }
    }

    public final String generateToken() {
        String result = "[" + log_tag + settings.decodeEntry(172);
        String step = null;
        try {
            step = "1";
            final SecureRandom random = new SecureRandom();
            // Token length is 5 to 104 characters: nextInt(100) gives 0..99, then 5 is added.
            int rnd = random.nextInt(100)+5;
            String alphabet = settings.getAlphabet();
            int alphSize = settings.getAlphabetSize();
            StringBuilder token = new StringBuilder();
            step = "2";
            for (int i = 1; i <= rnd; i++) {
                // Indices run from 1 to alphSize-3, so the alphabet's first character and its last
                // two are never picked; with alphSize 10 only positions 1..7 are used. An alphSize
                // of 3 or less makes nextInt throw, which surfaces through the catch with step 2.
                int num = random.nextInt(alphSize-3)+1;
                token.append(alphabet.substring(num,num+1));
            }
            step = "3";
            return token.toString();
        } catch(Exception e) {
            throw new RuntimeException(result + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    public final String encrypt(String str) {
        String result = "";
        final String description = "[" + log_tag + settings.decodeEntry(389);
        String step = null;
        try {
            step = "1";
            // Input rejected by isNotNullOrEmpty returns an empty string before any key is
            // decoded.
            if (!AppUtils.isNotNullOrEmpty(str)) return result;
            step = "2";
            final String keyHash = settings.decodeEntry(384);
            // The working key is stored encoded: string 385 is decoded with entry 384 as its key,
            // and decrypt repeats this exactly, so both sides must change together.
            final String encryptionKey = settings.decodeText(settings.getEncodedString(385), keyHash);
            step = "3";
            return settings.encodeText(str, encryptionKey);
        } catch(Exception e) {
            throw new RuntimeException(description + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    public final boolean verify(String str, String hash) {
        final String description = "[" + log_tag + settings.decodeEntry(387);
        String step = null;
        try {
            boolean result = false;
            step = "1";
            // Returns false without hashing when either argument is empty; otherwise it is a plain
            // string equality against hash's output.
            if (AppUtils.isNotNullOrEmpty(hash) && AppUtils.isNotNullOrEmpty(str)) {
                step = "2";
                final String generatedHash = hash(str);
                step = "3";
                result = hash.equals(generatedHash);
            }
            return result;
        } catch(Exception e) {
            throw new RuntimeException(description + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    public final String decrypt(String str) {
        String result = "";
        final String description = "[" + log_tag + settings.decodeEntry(388);
        String step = null;
        try {
            step = "1";
            if (!AppUtils.isNotNullOrEmpty(str)) return result;
            step = "2";
            final String keyHash = settings.decodeEntry(384);
            final String encryptionKey = settings.decodeText(settings.getEncodedString(385), keyHash);
            step = "3";
            result = settings.decodeText(str, encryptionKey);
            return result;
        } catch(Exception e) {
            throw new RuntimeException(description + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    // Salted SHA-512, returned as Base64
    public final String hash(String str) {
        String hashed = "";
        final String description = "[" + log_tag + settings.decodeEntry(390);
        String step = null;
        try {
            step = "1";
            if (!AppUtils.isNotNullOrEmpty(str)) return hashed;
            step = "2";
            final String verifKey = settings.decodeEntry(381);
            final String hashingKey = settings.decodeText(settings.getEncodedString(382), verifKey);
            step = "3";
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            digest.update((str+hashingKey).getBytes());
            final byte[] hashArr = digest.digest();
            // Base64.DEFAULT wraps at 76 characters and ends with a newline; trim strips only the
            // trailing one, so the 64-byte digest becomes 88 characters with one inner line break,
            // and stored hashes must keep that form.
            hashed = new String(Base64.encode(hashArr, Base64.DEFAULT)).trim();
            return hashed;
        } catch(Exception e) {
            throw new RuntimeException(description + versionInfo + step + "\n" + e.toString() + "]");
        }
    }
}
