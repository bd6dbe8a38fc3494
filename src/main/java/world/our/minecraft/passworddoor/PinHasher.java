/*
 * Hashes door PINs with PBKDF2-HMAC-SHA256 from the JDK. Every PIN that is set gets a fresh
 * random 16-byte salt, salt and hash are kept as Base64 text, and matches compares in constant
 * time. The PIN itself is never stored.
 */
package world.our.minecraft.passworddoor;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinHasher {
    /**
     * Slow enough to make guessing from a copied doors.yml costly, fast enough for the main
     * thread, which hashes at most two doors per answer.
     */
    private static final int ITERATIONS = 50_000;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PinHasher() {
    }

    static String newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    static String hash(String pin, String salt) {
        return Base64.getEncoder().encodeToString(derive(pin, Base64.getDecoder().decode(salt)));
    }

    /**
     * False for a door without a PIN or with damaged Base64 in its row.
     */
    static boolean matches(String pin, String salt, String hash) {
        if (salt == null || hash == null) {
            return false;
        }
        try {
            return MessageDigest.isEqual(derive(pin, Base64.getDecoder().decode(salt)), Base64.getDecoder().decode(hash));
        } catch (IllegalArgumentException damaged) {
            return false;
        }
    }

    private static byte[] derive(String pin, byte[] salt) {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException("JDK 缺少 PBKDF2WithHmacSHA256", missing);
        } finally {
            spec.clearPassword();
        }
    }
}
