/*
 * Turns non-blank strings into reversible tokens and back, as a masking-plugin algorithm. In mask
 * or tokenize mode, each value is UTF-8 encoded and padded to 16 bytes when shorter. It is then
 * encrypted with the cipher built in setup and a per-value IV, and returned as base64 of the IV
 * followed by the ciphertext. In re-identify mode that layout is split apart and decrypted. When a
 * token would not fit the column, the CHARACTER_MAPPING fallback masks the value instead and may
 * mark it with a leading '='. Set the masking mode and configuration before setup, and run setup
 * before any mask call, since setup fixes the cipher direction, key and services.
 */
package algorithm.plugin.tokenization;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.api.provider.MaskValueMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;

public class Tokenization implements MaskingAlgorithm<String> {
    private static final BaseEncoding base64Encode = BaseEncoding.base64();
    /**
     * Marks a character-mapped token. Base64 uses '=' only as trailing padding, so a real
     * encrypted token never begins with it.
     */
    private final char FALLBACK_CHAR = '=';

    /**
     * Number of leading bytes of each token that hold the IV. Tokenize and reidentify must agree
     * on it, because reidentify splits the decoded bytes at this offset.
     */
    @JsonPropertyDescription("The length of the initialization vector (IV) used for AES in CBC-CTS mode. " + "This value must be between 0 and 16 (inclusive).")
    @JsonProperty(value = "ivLength", defaultValue = "16")
    public int ivLength = 16;

    /**
     * Chooses what happens when the base64 token is too long for the column; validate rejects
     * null.
     */
    @JsonPropertyDescription("How to handle masking values where the encrypted result does not fit " + "in the column size. Options: NONE, CHARACTER_MAPPING")
    @JsonProperty(value = "fallback", required = true)
    public Fallback fallback;

    @JsonPropertyDescription("A list of String values defining the characters to be masked. Each group must be " + "either: a Java regex style character group beginning with '['; a String of the literal " + "characters  that comprise the group. Duplication of characters within or among groups is not " + "permitted.")
    @JsonProperty(value = "cmCharacterGroups", defaultValue = "[\"[A-Za-z0-9+/]\"]")
    public List<String> cmCharacterGroups = Collections.singletonList("[A-Za-z0-9+/]");

    @JsonPropertyDescription("The minimum number of positions that must be replaced for masking to " + "be considered successful. Non-conforming data handling is triggered whenever fewer positions are " + "masked. Inputs containing only whitespace never trigger non-conforming data handling.")
    @JsonProperty(value = "cmMinMaskedPositions", defaultValue = "1")
    public int cmMinMaskedPositions = 1;

    // Other
    private int columnSize;
    /**
     * Raw key bytes. setAlgorithmKey fills them from a base64 string; otherwise setup fetches them
     * from the crypto service.
     */
    private byte[] keyBytes;
    private SecureRandom secureRandom = new SecureRandom();
    private MaskingMode maskingMode;
    private Cipher aesCipher;
    private CharacterMappingFallback characterMapping;

    public KeyReference keyReference = new KeyReference();
    private LogService logger;
    private ComponentService componentService;
    /**
     * Counts processed values; null and blank inputs return early and are not counted.
     */
    private long totalMaskedValues;
    private String instanceName;
    private String name = "Tokenization";
    private String description = "The Tokenization framework allows users to mask and re-identify data. " + "By default, this is an algorithm used with Tokenization/Re-Identification, though it can also " + "be used as a Masking algorithm. AES-128 in CBC-CTS mode is used to encrypt values. The " + "result is an alphanumeric string that is longer than the original value. If the encrypted " + "value is too long to fit in the column, a fallback reversible masking algorithm may be " + "selected to be used, or the job will fail.";
    /**
     * Fixed IV reused for every token when set; when null, tokenize draws a fresh random IV of
     * ivLength bytes for each value.
     */
    private byte[] iv;

    protected void setName(String name) {
        this.name = name;
    }

    protected void setIv(byte[] iv) {
        this.iv = iv;
        // Keeps ivLength equal to the fixed IV's length so reidentify splits tokens at the right
        // offset; a null IV sets it to 0.
        this.ivLength = iv == null ? 0 : iv.length;
    }

    protected void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    protected void setAlgorithmKey(String algorithmKey) {
        // Takes precedence over the service key, because setup fetches the raw key only while
        // keyBytes is still null.
        this.keyBytes = algorithmKey == null ? null : base64Encode.decode(algorithmKey);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean getAllowFurtherInstances() {
        return true;
    }

    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    public void setMaskingMode(MaskingMode maskingMode) {
        if (maskingMode != MaskingMode.MASK && maskingMode != MaskingMode.REIDENTIFY && maskingMode != MaskingMode.TOKENIZE) {
            throw new RuntimeException("Masking mode not supported: " + maskingMode.toString());
        }
        this.maskingMode = maskingMode;
    }

    public void validate() throws ComponentConfigurationException {
        // Bounds the IV to between 0 and 16 bytes inclusive.
        if (ivLength < 0 || ivLength > 16) {
            throw new ComponentConfigurationException("IV length must be between 0 and 16 (inclusive).");
        }

        if (fallback == null) {
            throw new ComponentConfigurationException("fallback method must be configured");
        } else if (fallback == Fallback.CHARACTER_MAPPING) {
            // Character groups and minimum masked positions are checked only when that fallback is
            // selected.
            CharacterMappingFallback.validate(cmCharacterGroups, cmMinMaskedPositions);
        }
    }

    /**
     * Call only after setMaskingMode: REIDENTIFY builds a decrypting cipher and every other mode
     * an encrypting one. The cipher gets a throwaway random IV here; the real per-value IV is
     * passed to Encryption on each call.
     */
    public synchronized void setup(@Nonnull ComponentService serviceProvider) {
        CryptoService crypto = serviceProvider.getCryptoService(keyReference);
        logger = serviceProvider.getLogService();
        instanceName = serviceProvider.getInstanceName();
        componentService = serviceProvider;

        if (keyBytes == null) {
            keyBytes = crypto.getRawKey();
        }

        int cipherMode = maskingMode == MaskingMode.REIDENTIFY ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;

        try {
            aesCipher = Encryption.createCipher(cipherMode, keyBytes, randomBytes(ivLength));
        } catch (Exception e) {
            throw new RuntimeException("Could not create AES Cipher: ", e);
        }

        if (fallback == Fallback.CHARACTER_MAPPING) {
            // Receives the same crypto service that supplied the key, obtained from keyReference.
            characterMapping = new CharacterMappingFallback(cmCharacterGroups, cmMinMaskedPositions, instanceName, logger);
            characterMapping.setup(crypto);
        }
    }

    public String mask(@Nullable String input) throws MaskingException {
        if (input == null || input.trim().isEmpty()) {
            return input;
        }

        // Per-value metadata, when present, replaces the configured column size, so the length
        // limit in tokenize follows the current column. Non-string columns fail here.
        MaskValueMetadata maskValueMetadata = componentService.getMaskValueMetadata();
        if (maskValueMetadata != null) {
            MaskingType inputType = maskValueMetadata.getMaskingType();
            if (inputType != MaskingType.STRING) {
                throw new RuntimeException("Tokenization algorithm can only tokenize/re-identify String data types.");
            }
            columnSize = maskValueMetadata.getStringMaxLength();
        }

        String result;
        if (maskingMode == MaskingMode.REIDENTIFY) {
            result = reidentify(input);
        } else {
            result = tokenize(input);
        }

        // Counted only after tokenize or reidentify returns without throwing.
        totalMaskedValues++;
        return result;
    }

    public void tearDown() {
        // Skips the summary when nothing was masked.
        if (logger != null && totalMaskedValues != 0) {
            logger.info(instanceName + ": Masked values: " + totalMaskedValues);
        }
    }

    private String tokenize(String input) throws MaskingException {
        if (input == null || input.trim().isEmpty()) {
            return input;
        }

        byte[] ivBytes = iv;
        if (iv == null) {
            ivBytes = randomBytes(ivLength);
        }

        byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
        // Inputs shorter than 16 bytes are padded to exactly 16. For example, "abc" (3 bytes) gets
        // 13 bytes of 0xFF. Inputs of 16 bytes or more pass through unpadded.
        if (inputBytes.length < 16) {
            inputBytes = padInput(inputBytes);
        }

        byte[] encryptedBytes = Encryption.encrypt(aesCipher, inputBytes, keyBytes, ivBytes);
        // The token is the IV bytes followed by the ciphertext, base64 encoded. For example, a
        // 16-byte IV and a 16-byte ciphertext give 32 bytes, which encode to 44 characters.
        String encryptedString = base64Encode.encode(Bytes.concat(ivBytes, encryptedBytes));

        // Reserves one character for the '=' marker whenever the fallback may be used. For
        // example, columnSize 44 with CHARACTER_MAPPING gives a limit of 43, so a 44-character
        // token falls back. A columnSize of 0 disables the length check.
        int maxAesLength = fallback == Fallback.NONE ? columnSize : columnSize - 1;
        if (encryptedString == null || encryptedString.isEmpty() || !(encryptedString.length() <= maxAesLength || columnSize == 0)) {
            if (fallback == Fallback.NONE) {
                throw new RuntimeException("Tokenize failed and fallback method is NONE");
            } else if (fallback == Fallback.CHARACTER_MAPPING) {
                encryptedString = characterMapping.mask(input);
                // Add the fallback char at the start of the encryptedString
                // to denote that the reID process should use CharacterMapping
                // to re-ID the token.
                if (encryptedString.length() < columnSize) {
                    // The marker is added only when it still fits. A mapped value that fills the
                    // whole column stays unmarked, and reidentify recognizes it because its length
                    // equals columnSize.
                    encryptedString = FALLBACK_CHAR + encryptedString;
                }
            }
        }

        return encryptedString;
    }

    private String reidentify(String input) throws MaskingException {
        if (input == null || input.trim().isEmpty()) {
            return input;
        }

        // Fallback tokens are detected before base64 decoding, either by a leading '=' or by a
        // length equal to the column width. This relies on columnSize matching the width that was
        // in force at tokenize time.
        if (fallback == Fallback.CHARACTER_MAPPING) {
            // If the first character is the fallback char then the tokenized
            // output must have been produced with the fallback.
            if (input.charAt(0) == FALLBACK_CHAR) {
                return characterMapping.unMask(input.substring(1));
            } else if (input.length() == columnSize) {
                return characterMapping.unMask(input);
            }
        }

        try {
            byte[] inputBytes = base64Encode.decode(input);
            // The first ivLength bytes are the IV written by tokenize; the remainder is
            // ciphertext.
            byte[] decryptBytes = Arrays.copyOfRange(inputBytes, ivLength, inputBytes.length);
            byte[] ivBytes = Arrays.copyOfRange(inputBytes, 0, ivLength);
            byte[] decryptedBytes = Encryption.decrypt(aesCipher, decryptBytes, keyBytes, ivBytes);
            // Only a 16-byte result can carry padding, because tokenize pads only inputs shorter
            // than 16 bytes, and pads them to exactly 16.
            if (decryptedBytes.length == 16) {
                decryptedBytes = removePad(decryptedBytes);
            }
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Failed to re-identify", e);
        }
    }

    private byte[] padInput(byte[] inputBytes) {
        byte[] pad = new byte[16 - inputBytes.length];
        // 0xFF never occurs in valid UTF-8, so padding cannot be mistaken for input bytes and
        // removePad can cut at its first occurrence.
        Arrays.fill(pad, (byte) -1);
        return Bytes.concat(inputBytes, pad);
    }

    private byte[] removePad(byte[] bytes) {
        // An unpadded 16-byte input contains no 0xFF and is returned unchanged.
        int startPad = Bytes.indexOf(bytes, (byte) -1);
        if (startPad < 0) {
            return bytes;
        }
        return Arrays.copyOf(bytes, startPad);
    }

    private byte[] randomBytes(int byteLength) {
        byte[] bytes = new byte[byteLength];
        secureRandom.nextBytes(bytes);
        return bytes;
    }

    /**
     * NONE makes tokenize throw on an oversized token; CHARACTER_MAPPING hands the value to the
     * character-mapping masker instead.
     */
    @SuppressWarnings("unused")
    public enum Fallback {
        NONE, CHARACTER_MAPPING;
    }
}
