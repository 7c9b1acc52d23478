package algorithm.plugin.tokenization;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encryption provides a set of static methods that support AES/CTS/NoPadding style encryption.
 */

public final class Encryption {

	public static final String ALGORITHM = "AES";
	public static final String MODE = "CTS";
	public static final String PADDING = "NoPadding";
	/**
	 * Ciphertext stealing produces output the same length as the input without padding, hence
	 * NoPadding.
	 */
	public static final String TRANSFORMATION = ALGORITHM + "/" + MODE + "/" + PADDING;

	// No instances.
	private Encryption() {
		// Throwing here also blocks instantiation through reflection.
		throw new RuntimeException("Suppress default constructor for non-instantiability");
	}

	/**
	 * Create a AES/CTS/NoPadding style cipher.
	 * @param cipherMode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	 * @param key Key for AES
	 * @param iv IV for AES - padded if shorter than Block size and must not be longer
	 * @return Cipher object.
	 * @throws NoSuchPaddingException if the NoPadding scheme is not available
	 * @throws NoSuchAlgorithmException if failure to create a service for algorithm AES
	 * @throws InvalidAlgorithmParameterException See Cipher.init
	 * @throws InvalidKeyException See Cipher.init
	 */
	public static Cipher createCipher(int cipherMode, byte[] key, byte[] iv)
		throws NoSuchPaddingException, NoSuchAlgorithmException,
		InvalidAlgorithmParameterException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		init(cipher, cipherMode, key, iv);
		return cipher;
	}

	private static void init(Cipher cipher, int cipherMode, byte[] key, byte[] iv)
		throws InvalidAlgorithmParameterException, InvalidKeyException {
		SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
		IvParameterSpec ivSpec = createIvSpec(iv, cipher.getBlockSize());
		cipher.init(cipherMode, keySpec, ivSpec);
	}

	/**
	 * Short IVs are zero-padded on the left to the cipher's block size. Longer ones are rejected,
	 * never truncated.
	 */
	private static IvParameterSpec createIvSpec(byte[] iv, int blockSize){
		// Need to create an IvParametersSpec that is the same length as the blockSize.
		if (iv.length == blockSize) {
			return new IvParameterSpec(iv);
		} else if (iv.length > blockSize) {
			throw new IllegalArgumentException("IV length is greater than the given block size.");
		}
		byte[] ivBlock = padLeft(iv, blockSize);
		return new IvParameterSpec(ivBlock);
	}

	/** Pad the byte array so that it is the given size. (AES requires IV to be blockSize).
	 * @param bytes  byte array to left extend.
	 * @param size Length to pad the bytes to
	 * @return padded byte array
	 */
	private static byte[] padLeft(byte[] bytes, int size){
		if (bytes.length == size){
			return bytes;
		} else if (bytes.length > size){
			throw new IllegalArgumentException("Byte array length is greater than requested size.");
		}
		// New Java arrays start zeroed, so the pad bytes are 0. Example: IV {1,2,3,4} with a
		// 16-byte block becomes 12 zero bytes followed by 1,2,3,4.
		byte[] padded = new byte[size];
		System.arraycopy(bytes, 0, padded, size - bytes.length, bytes.length);
		return padded;
	}

	/**
	 * Encrypts the value using the given cipher.
	 * @param cipher Cipher object to use.
	 * @param value Value to encrypt
	 * @param key Key to encrypt value with.
	 * @param iv IV to encrypt value with. Can be shorter than blockSize
	 * @return byte array of the contains the encrypted value or null if the value is null.
	 */
	public static byte[] encrypt(Cipher cipher, byte[] value, byte[] key, byte[] iv) {
		// Null passes straight through. Nothing else is checked before the cipher runs.
		if (value == null) {
			return value;
		}
		try {
			// The cipher is re-initialised on every call, so one Cipher object can serve different
			// keys and IVs, but not two threads at once.
			init(cipher, Cipher.ENCRYPT_MODE, key, iv);
			return cipher.doFinal(value);
		} catch (Exception e) {
			throw new RuntimeException("Failed to encrypt: ", e);
		}
	}

	/**
	 * Decrypts the value using the given cipher.
	 * @param cipher Cipher object to use.
	 * @param value Value to decrypt
	 * @param key Key to decrypt value with.
	 * @param iv IV to decrypt value with. Can be shorter than blockSize
	 * @return byte array of the contains the decrypted value or null if the value is null.
	 */
	public static byte[] decrypt(Cipher cipher, byte[] value, byte[] key, byte[] iv){
		if (value == null) {
			return value;
		}
		try {
			// Key and IV must match those used to encrypt, or the output will not be the original
			// bytes.
			init(cipher, Cipher.DECRYPT_MODE, key, iv);
			return cipher.doFinal(value);
		} catch (Exception e){
			throw new RuntimeException("Failed to decrypt: ", e);
		}
	}
}
