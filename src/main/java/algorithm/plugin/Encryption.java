/*
 * Encrypts strings and byte arrays with AES in ECB mode with PKCS5 padding, returns Base64 text
 * for strings, decrypts that text back, and turns any object into a bounded integer lookup key.
 * Ciphers are cached per thread: one map is keyed by the identity of the key array for encryption,
 * and another by the Base64 form of the key for decryption. A thread drops both caches when its
 * stored version differs from the shared global version. getLookupKey chains encrypt, getHashCode
 * and a modulus to pick an index.
 */
package algorithm.plugin;

import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Encryption class provides the Lookup key of any source value.
 */

public final class Encryption {
    public static final String ALGORITHM = "AES";
    public static final String MODE = "ECB";
    public static final String PADDING = "PKCS5Padding";
    /**
     * Resolves to "AES/ECB/PKCS5Padding" and is used for both the encrypting and the decrypting
     * cipher, so the two directions match.
     */
    public static final String TRANSFORMATION = ALGORITHM + "/" + MODE + "/"
            + PADDING;
    private static final BaseEncoding base64Encode = BaseEncoding.base64();
    /**
     * Key-cache version this thread last synchronised with; it stays null until the thread's first
     * encrypt or decrypt call.
     */
    private static final ThreadLocal<Integer> threadLocalVersion = new ThreadLocal<>();
    /**
     * Keyed by array identity, so two arrays with equal bytes get separate ciphers, and changing a
     * cached array's contents keeps the cipher built from its old bytes.
     */
    private static final ThreadLocal<IdentityHashMap<byte[], Cipher>> encCipherMap = new ThreadLocal<>();
    /**
     * Keyed by the Base64 text of the key bytes, so equal key contents share one decrypting cipher
     * whichever array holds them.
     */
    private static final ThreadLocal<HashMap<String, Cipher>> decCipherMap = new ThreadLocal<>();
    /**
     * Shared version that every thread compares against its own; a different value makes that
     * thread's next call discard both of its cipher maps.
     */
    private static AtomicInteger globalKeyVersion = new AtomicInteger(0);

    private Encryption() {throw new RuntimeException("Suppress default constructor for non-instantiability");}

    private static void checkKeyCacheUpToDate() {
        if (threadLocalVersion.get() == null)
            threadLocalVersion.set(0);

        // Integer compared with int unboxes, so this compares values; at the initial version 0
        // both sides match and nothing is reset.
        if (threadLocalVersion.get() != globalKeyVersion.get()) {
            threadLocalVersion.set(globalKeyVersion.get());
            encCipherMap.set(new IdentityHashMap<>());
            decCipherMap.set(new HashMap<>());
        }
    }

    /**
     * Builds a fresh AES cipher in encrypt mode; the key must be 16, 24 or 32 bytes, or init
     * throws InvalidKeyException.
     */
    private static Cipher createCipherFromKey(byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {

        SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);


        Cipher localcipher = Cipher.getInstance(TRANSFORMATION);
        localcipher.init(Cipher.ENCRYPT_MODE, skeySpec);


        return localcipher;
    }

    /**
     * Null passes through unchanged; otherwise the UTF-8 bytes are encrypted and then
     * Base64-encoded. PKCS5 padding rounds the length up to the next multiple of 16, so a 5-byte
     * value gives 16 bytes and 24 Base64 characters.
     */
    public static String encrypt(String value, byte[] algorithmKey) {
        if (value == null) {
            return value;
        }

        return base64Encode.encode(encrypt(value.getBytes(StandardCharsets.UTF_8), algorithmKey));
    }

    public static byte[] encrypt(byte[] value, byte[] algorithmKey) {
        byte[] encrypted = null;

        try {
            // Created here because checkKeyCacheUpToDate only replaces maps when the version
            // changes, so a thread still at version 0 would otherwise find no map.
            if (encCipherMap.get() == null)
                encCipherMap.set(new IdentityHashMap<>());

            checkKeyCacheUpToDate();

            Cipher encCipher = encCipherMap.get().get(algorithmKey);
            if (encCipher == null) {
                encCipher = createCipherFromKey(algorithmKey);
                encCipherMap.get().put(algorithmKey, encCipher);
            }

            // doFinal returns the cipher to its initialised state, so the cached instance can
            // serve the next value on the same thread.
            encrypted = encCipher.doFinal(value);

        } catch (NoSuchAlgorithmException e) {
            // For this case and the padding and block-size cases the error is printed to standard
            // output and the method returns null; key errors and any other exception are wrapped
            // in RuntimeException instead.
            System.out.println("Encryption: NoSuchAlgorithmException is:="
                    + e);
            e.printStackTrace();

        } catch (NoSuchPaddingException nbpe) {
            System.out.println("Encryption: NoSuchPaddingException is:="
                    + nbpe);
            nbpe.printStackTrace();
        } catch (InvalidKeyException ike) {
            throw new RuntimeException("Encryption failed: " + ike.getMessage(), ike);
        } catch (BadPaddingException bpe) {
            System.out
                    .println("Encryption: BadPaddingException is:=" + bpe);
            bpe.printStackTrace();
        } catch (IllegalBlockSizeException ibse) {
            System.out
                    .println("Encryption: IllegalBlockSizeException is:="
                            + ibse);
            ibse.printStackTrace();
        } catch (Exception e) {
            throw new RuntimeException("Encryption failed: " + e.getMessage(), e);
        }

        return encrypted;
    }

    /**
     * The inverse of encrypt(String, byte[]): Base64 decoded, then decrypted with AES/ECB/PKCS5Padding.
     */
    public static String decrypt(String value, byte[] algorithmKey) {
        if (value == null) {
            return value;
        }

        try {
            // Created here for the same reason as the encryption map, since the version check
            // alone leaves it null at version 0.
            if (decCipherMap.get() == null)
                decCipherMap.set(new HashMap<>());

            checkKeyCacheUpToDate();

            // Using the Base64 text of the key as the map key makes lookups match by content,
            // unlike the identity-keyed encryption map.
            String keyName = base64Encode.encode(algorithmKey);
            Cipher decCipher = decCipherMap.get().get(keyName);
            if (decCipher == null) {
                decCipher = Cipher.getInstance(TRANSFORMATION);
                decCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(algorithmKey, ALGORITHM));
                decCipherMap.get().put(keyName, decCipher);
            }

            // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught
            // here; a wrong key or corrupted ciphertext surfaces as a GeneralSecurityException
            // wrapped in RuntimeException.
            return new String(decCipher.doFinal(base64Encode.decode(value)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Decryption failed: " + e.getMessage(), e);
        }
    }

    public static int getLookupKey(Object inputObj, int modulus, byte[] algorithmKey) {
        /* The key of intType is derived out of the hashCode of the encrypted value of the objectValue(input value) using AES algorithm,
        * taken modulo the given modulus.
        */
        String input = null;
        if (inputObj != null) {
            input = inputObj.toString();
        }
        // The method returns -1 for null input; for a positive modulus the result lies in
        // 0..modulus-1, and a zero modulus throws ArithmeticException.
        int lookupKey = -1;
        if (input != null) {
            // Whitespace-only strings are kept untrimmed rather than collapsed to empty; other
            // values lose surrounding whitespace, so " 42 " and "42" give the same key.
            if (input.trim().length() > 0) {
                input = input.trim();
            }
            String encryptedString = Encryption.encrypt(input, algorithmKey);
            long keyValue = getHashCode(encryptedString);
            // The hash is an int widened to long, so negating even Integer.MIN_VALUE cannot
            // overflow. For example, a hash of -7 with modulus 5 becomes 7, giving key 2.
            if (keyValue < 0)
                keyValue = keyValue * -1;
            long key = keyValue % modulus;
            // This cannot throw, because the remainder is smaller in magnitude than the int
            // modulus.
            lookupKey = Math.toIntExact(key);
        }
        return lookupKey;
    }

    // String-style hash over the characters between the first and the last one
    public static long getHashCode(String value) {
        // The loop runs length-1 times from index 1, so it covers every character after the first,
        // including the last; "xAB" gives 31*65+66 = 2081. An empty or one-character string yields
        // 0, and h wraps on int overflow, so the result can be negative.
        int h = 0;
        int off = 1;
        char val[] = value.toCharArray();
        int len = value.length() - 1;
        for (int i = 0; i < len; i++) {
            h = 31 * h + val[off++];
        }
        return h;
    }

}
