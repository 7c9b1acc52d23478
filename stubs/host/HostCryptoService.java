// Stand-in for the masking engine (the engine can't be had): its keyed operations, on HMAC-SHA256.
package host;

import com.delphix.masking.api.provider.CryptoService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HostCryptoService implements CryptoService {
    static final int KEY_LENGTH = 16;

    private final byte[] key;
    private final Mac mac;

    public HostCryptoService(byte[] key) {
        this.key = key;
        this.mac = hmac(key);
    }

    private static Mac hmac(byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] getRawKey() {
        return key;
    }

    /**
     * The first 8 bytes of HMAC-SHA256 over the value, read as an unsigned number, modulo modulus.
     */
    @Override
    public long computeHashedLookupIndex(Object value, long modulus) {
        if (modulus <= 0) {
            throw new IllegalArgumentException("Modulus must be positive: " + modulus);
        }
        if (value instanceof ByteBuffer) {
            mac.update(((ByteBuffer) value).duplicate());
        } else {
            mac.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }
        return Long.remainderUnsigned(ByteBuffer.wrap(mac.doFinal()).getLong(), modulus);
    }

    @Override
    public CryptoService deriveNewKey(String label) {
        return new HostCryptoService(Arrays.copyOf(hmac(key).doFinal(label.getBytes(StandardCharsets.UTF_8)), KEY_LENGTH));
    }

    @Override
    public CryptoService wrap(byte[] wrappingKey) {
        return new HostCryptoService(Arrays.copyOf(hmac(wrappingKey).doFinal(key), KEY_LENGTH));
    }

    /**
     * Sattolo's algorithm: the permutation is one cycle, so no element stays at its index.
     */
    @Override
    public void shuffleListNoCollisions(List<?> list) {
        ByteBuffer counter = ByteBuffer.allocate(Long.BYTES);
        for (int i = list.size() - 1; i > 0; i--) {
            counter.putLong(0, i);
            long hash = ByteBuffer.wrap(mac.doFinal(counter.array())).getLong();
            Collections.swap(list, i, (int) Long.remainderUnsigned(hash, i));
        }
    }
}
