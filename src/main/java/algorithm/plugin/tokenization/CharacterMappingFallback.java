package algorithm.plugin.tokenization;

import algorithm.plugin.characterMapping.CharacterMappingImpl;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * CharacterMappingFallback is a utility class which performs the character mapping and reidentify
 * of strings.
 *
 */
public class CharacterMappingFallback {

	List<String> characterGroups;
	int minMaskedPositions;
	/**
	 * Static and keyed by instanceName, groups and key. Only objects set up alike share a mapper.
	 */
	private static final Cache<List<Object>, CharacterMappingImpl> stateCache =
		CacheBuilder.newBuilder().weakValues().build();
	CharacterMappingImpl characterMapper;
	String instanceName;
	private LogService logger;

	/**
	 * Delegate UI parameters to class.
	 * @param characterGroups see {@link Tokenization#cmCharacterGroups}
	 * @param minMaskedPositions see {@link Tokenization#cmMinMaskedPositions}
	 * @param instanceName name of the algorithm instance
	 * @param logger log service.
	 */
		public CharacterMappingFallback(
		List<String> characterGroups,
		int minMaskedPositions,
		String instanceName,
		LogService logger
	) {
			this.characterGroups = characterGroups;
			this.minMaskedPositions = minMaskedPositions;
			this.instanceName = instanceName;
			this.logger = logger;

	}

	/**
	 * Check user parameters
	 */
	protected static void validate(List<String> characterGroups, int minMaskedPositions)
		throws ComponentConfigurationException {
		CharacterMappingImpl.validate(characterGroups, true);
		// Zero turns off the minimum check in doCharacterMapping.
		if (minMaskedPositions < 0) {
			throw new ComponentConfigurationException("cmMinMaskedPositions must not be negative.");
		}
	}

	protected void setup(CryptoService crypto) {
		try {
			// A keyed hash of the name stands for the key. The mapper's key is derived with the
			// fixed label "0" from the crypto service passed in.
			List<Object> stateKey = Arrays.asList(instanceName, characterGroups,
				crypto.computeHashedLookupIndex(instanceName, Long.MAX_VALUE));
			characterMapper = stateCache.get(stateKey, () -> CharacterMappingImpl.create(
				crypto.deriveNewKey(Integer.toString(0)), characterGroups, true));
		} catch (ExecutionException e) {
			// Failures while building the mapper surface unchecked.
			throw new RuntimeException(e);
		}
		logger.info(characterMapper.getStateLogMessage(instanceName));
	}

	protected String mask(String input) throws NonConformantDataException {
		return doCharacterMapping(input,  MaskingAlgorithm.MaskingMode.TOKENIZE);
	}

	protected String unMask(String input) throws NonConformantDataException {
		return doCharacterMapping(input, MaskingAlgorithm.MaskingMode.REIDENTIFY);
	}

	private String doCharacterMapping(String input, MaskingAlgorithm.MaskingMode maskingMode)
		throws NonConformantDataException {

		// Null, empty and whitespace-only values are returned unchanged, before the minimum check
		// applies.
		if (input == null || input.trim().isEmpty()) {
			return input;
		}
		int inputLength = input.length();
		BitSet maskPositionSet = new BitSet(inputLength);
		StringBuilder toMask = new StringBuilder(inputLength);
		// Masked characters are packed into toMask and their positions recorded; all others pass
		// through. Example: with letter and digit groups, "A-1" gives toMask "A1" at positions 0
		// and 2.
		for (int pos = 0; pos < inputLength; pos++) {
			char c = input.charAt(pos);
			if (characterMapper.isCharacterMasked(c)) {
				toMask.append(c);
				maskPositionSet.set(pos);
			}
		}
		int maskLen = toMask.length();
		if (maskLen < minMaskedPositions && input.trim().length() > 0) {
			throw new NonConformantDataException("Only " + toMask.length()
				+ " characters masked in value (at least " + minMaskedPositions + " required)");
		}
		// Only reachable when minMaskedPositions is 0.
		if (maskLen == 0) {
			return input;
		}

		if (maskingMode == MaskingAlgorithm.MaskingMode.REIDENTIFY) {
			characterMapper.unMask(toMask, 0, maskLen);
		} else {
			characterMapper.mask(toMask, 0, maskLen);
		}
		int maskPosition = 0;
		StringBuilder result = new StringBuilder(inputLength);
		// Relies on mask and unMask leaving toMask at maskLen characters. Each one goes back to
		// the next recorded position, in order.
		for (int pos = 0; pos < inputLength; pos++) {
			if (maskPositionSet.get(pos)) {
				result.append(toMask.charAt(maskPosition++));
			} else {
				result.append(input.charAt(pos));
			}
		}
		return result.toString();
	}
}
