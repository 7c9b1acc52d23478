// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.provider;

import java.util.List;

/**
 * Keyed operations over an instance's key.
 */
public interface CryptoService {
    byte[] getRawKey();

    /**
     * A keyed hash of the value, in [0, modulus).
     */
    long computeHashedLookupIndex(Object value, long modulus);

    CryptoService deriveNewKey(String label);

    CryptoService wrap(byte[] key);

    /**
     * Permutes the list in place, keyed, leaving no element at its index.
     */
    void shuffleListNoCollisions(List<?> list);
}
