package algorithm.plugin.shuffle;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingBatch;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Shuffle algorithm is a batched masking algorithm which masks by shuffling the values in each
 * batch so that they do not appear at the same index after masking. Shuffling values in the batch
 * preserves cardinality.
 * Shuffled values are guaranteed to differ in position from the input value, although identical
 * input values are not guaranteed to change.
 * Example: value ABCD could be mapped to CABD/DCAB/BDCA/etc.
 */
public class Shuffle implements MaskingAlgorithm<Object> {
	/**
	 * Replaced on every batch by a key derived from the current one, so its value depends on how
	 * many batches this instance has masked.
	 */
	private CryptoService crypto;
	/**
	 * Starts at 0 and increases once per batch. Its decimal string is the derivation label.
	 */
	private long counter;

	public KeyReference key = new KeyReference();

	@JsonProperty(value = "minimumShuffleSize", defaultValue = "2")
	@JsonPropertyDescription("The minimum number of values that may be shuffled. " +
		"If fewer values are available to  shuffle, non-conformant data will be reported.")
	public int minimumShuffleSize = 2;

	/**
	 * return name of masking function.
	 *
	 * @return name to be used by the Obfuscation engine
	 */
	@Override
	public String getName() {
		return "Shuffle";
	}

	/**
	 * set up the crypto provider.
	 *
	 * @param serviceProvider services we get from Continuous Compliance.
	 */
	@Override
	public void setup(@Nonnull ComponentService serviceProvider) {
		this.crypto = serviceProvider.getCryptoService(this.key);
		// Wrap the configured key with a randomly generated key.
		byte[] randomKey = new byte[16];
		// The random bytes are drawn on each setup and kept nowhere after this call.
		new SecureRandom().nextBytes(randomKey);
		this.crypto = this.crypto.wrap(randomKey);
	}

	/**
	 * Get the Shuffle algorithm description.
	 *
	 * @return description of the Shuffle algorithm
	 */
	@Override
	public String getDescription() {
		return "This algorithm masks by shuffling the values in each input batch to different "
			+ "positions. It guarantees that each value will change position, but does not "
			+ "guarantee each output is different, because it may swap two identical values.";
	}

	/**
	 * The shuffle tool is designed to only be used in batched mode, so this method throws
	 * a MaskingException if called.
	 *
	 * @param value Original plaintext value
	 * @return does not return a value, throws
	 * @throws MaskingException Any exception during value processing
	 */
	@Override
	public String mask(@Nullable Object value) throws MaskingException {
		// A single value has no other position to move to, so only maskBatch does the work.
		throw new MaskingException("The Shuffle algorithm can only operate in batched mode");
	}

	/**
	 * Shuffle values in batch, replacing original values with shuffled values.
	 *
	 * @param batch Container of values to be masked
	 */
	@Override
	public void maskBatch(@Nonnull MaskingBatch<Object> batch) {

		int size = batch.size();

		// If we cannot shuffle to guarantee values will change, report non conformant data.
		if (size < minimumShuffleSize) {
			// Every row of an undersized batch gets the same error and is left as it is. With the
			// default of 2, this covers batches of 0 or 1 values, where no value can change position.
			NonConformantDataException e = new NonConformantDataException(
				"Only " + size + " value(s) available to mask. "
					+ "This is less than minimumShuffleSize of " + minimumShuffleSize);
			for (int i = 0; i < size; i++) {
				batch.setError(i, e);
			}
			return;
		}

		// Set the intermediate key for this batch. The key differs for each batch,
		// derived deterministically from a batch counter.
		crypto = crypto.deriveNewKey(String.valueOf(counter++));

		// Values are copied out in batch order and written back by index, so list position i
		// stands for batch row i.
		List<Object> values = new ArrayList<>(size);

		for (int i = 0; i < size; i++) {
			values.add(batch.getValue(i));
		}
		// Per the class contract, no value stays at its original index. Equal values may still
		// trade places, leaving a row's content unchanged.
		this.crypto.shuffleListNoCollisions(values);

		for (int i = 0; i < size; i++) {
			batch.setValue(i, values.get(i));
		}
	}
}
