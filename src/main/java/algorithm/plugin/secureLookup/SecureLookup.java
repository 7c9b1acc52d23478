/*
 * Masks a string by setting aside its leading and trailing whitespace, hashing the remaining text
 * to an index into a list of replacement values read from a lookup file, and putting the chosen
 * replacement back between the original whitespace. setup must run before mask, because it loads
 * the replacement list and obtains the crypto service and raw key that lookup uses. validate
 * checks the file reference and the hash method. getDefaultInstances builds preset instances from
 * legacyInstanceData, each using the LEGACY hash, case-sensitive input and unchanged lookup-file
 * case.
 */
package algorithm.plugin.secureLookup;

import algorithm.plugin.Encryption;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.GenericReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.helpers.LookupFileVerifier;
import com.delphix.masking.helpers.StringUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Secure Lookup algorithm takes an input value, and segments it into three parts -
 * leading whitespace, the main value, and trailing whitespace. The whitespace is
 * preserved, and lookup is performed on the main value. The input case is analyzed.
 * Lookup is done in a file - one entry per line, and a replacement value is selected.
 * The replacement is returned with case adjusted based on input.
 */
public class SecureLookup implements MaskingAlgorithm<String> {

	/**
	 * Static, so it is shared by every instance and handed to LookupFileVerifier.setupFile; with
	 * weakValues, a cached list can be collected once nothing else references it.
	 */
	private static final Cache<String, List<String>> lookupLists =
		CacheBuilder.newBuilder().weakValues().build();

	/**
	 * Picks which index function lookup calls: SHA256 uses the crypto service, and LEGACY uses
	 * Encryption.getLookupKey with the raw key.
	 */
	public enum HashMethod {
		SHA256, // use the new SHA-256 method
		LEGACY // use the Legacy method for backward compatibility
	}

	@JsonProperty(value = "lookupFile", required = true)
	@JsonPropertyDescription("Reference to a UTF-8 encoded file "
		+ "containing newline separated replacement values")
	public FileReference lookupFile;

	/**
	 * When false, mask lowercases the trimmed value before hashing, so "Bob" and "BOB" select the
	 * same replacement; the output case is classified before that lowercasing.
	 */
	@JsonProperty(value = "inputCaseSensitive", defaultValue = "false")
	@JsonPropertyDescription("Compute the replacement hash on the lower case value of the input")
	public boolean inputCaseSensitive;

	@JsonProperty(value = "maskedValueCase", defaultValue = "PRESERVE_LOOKUP_FILE")
	@JsonPropertyDescription(
		"Available options to choose from:\n"
		+ "        PRESERVE_LOOKUP_FILE - use the unmodified replacement value\n"
		+ "        PRESERVE_INPUT       - preserve case of input value. If mixed - "
		+ "use unmodified replacement value\n"
		+ "        ALL_LOWER            - force the output to lowercase\n"
		+ "        ALL_UPPER            - force the output to uppercase"
	)
	public StringUtil.CaseClassification maskedValueCase = StringUtil.CaseClassification.PRESERVE_LOOKUP_FILE;

	@JsonProperty(value = "hashMethod", defaultValue = "SHA256")
	@JsonPropertyDescription("Hash method used to select replacement values")
	public HashMethod hashMethod = HashMethod.SHA256;

	/**
	 * Passed to getCryptoService in setup; the resulting service and its raw key drive both hash
	 * methods.
	 */
	public KeyReference keyReference = new KeyReference();

	/**
	 * Default values for algorithm.
	 */
	private String name = "Secure Lookup";
	private String description =
		"This Secure Lookup algorithm masks by selecting a stable replacement value from "
			+ "provided Lookup File:\n"
			+ "1. All leading and trailing whitespace is preserved and ignored during hash "
			+ "calculation.\n"
			+ "   Values that are entirely whitespace are not masked.\n"
			+ "2. If input case is to be preserved, input is classified as: "
			+ "all upper, all lower, or mixed.\n"
			+ "3. Check the `inputCaseSensitive` flag. If set to FALSE - lowercase the input "
			+ "prior to calculating the hashed value.\n"
			+ "4. Look up the replacement value in the lookupFile using an index based on the "
			+ "hash of the input value.\n"
			+ "5. Adjust the character case of the replacement value based on the classification "
			+ "in step #2.\n"
			+ "   If case was classified as mixed or the PRESERVE_LOOKUP_FILE cases option is "
			+ "chosen, the replacement is used unmodified.";

		/**
		 * Each row holds name, description and lookup file path in that order;
		 * createLegacyInstances reads them by index 0, 1 and 2.
		 */
		private final Object[][] legacyInstanceData = {
		{
			"Legacy AccNoLookup", "Random number strings",
			"jar://file/LegacyLookupFiles/AccNoLookup.txt"
		},
		{
			"Legacy AddrLine2Lookup", "Common US Address line 2 values",
			"jar://file/LegacyLookupFiles/AddrLine2Lookup.txt"
		},
		{
			"Legacy AddrLookup", "Common US Address line 1 values",
			"jar://file/LegacyLookupFiles/AddrLookup.txt"
		},
		{
			"Legacy BusinessLegalEntityLookup", "Legal business names",
			"jar://file/LegacyLookupFiles/BusinessLegalEntityLookup.txt"
		},
		{
			"Legacy CommentLookup", "Contains 1 generic value",
			"jar://file/LegacyLookupFiles/CommentLookup.txt"
		},
		{
			"Legacy DrivingLicenseNoLookup", "Dummy US Driving Licenses",
			"jar://file/LegacyLookupFiles/DrivingLicenseNoLookup.txt"
		},
		{
			"Legacy DummyHospitalNameLookup", "Dummy (non real) hospital names",
			"jar://file/LegacyLookupFiles/DummyHospitalNameLookup.txt"
		},
		{
			"Legacy EmailLookup", "Non-resolving dummy valid email addresses",
			"jar://file/LegacyLookupFiles/EmailLookup.txt"
		},
		{
			"Legacy FirstNameLookup", "Most popular US first names",
			"jar://file/LegacyLookupFiles/FirstNameLookup.txt"
		},
		{
			"Legacy FullNMLookup", "Selected Full Names",
			"jar://file/LegacyLookupFiles/FullNMLookup.txt"
		},
		{
			"Legacy LastCommaFirstLookup", "Last name then a comma and then a first name",
			"jar://file/LegacyLookupFiles/LastCommaFirstLookup.txt"
		},
		{
			"Legacy LastNameLookup", "Most popular US last names",
			"jar://file/LegacyLookupFiles/LastNameLookup.txt"
		},
		{
			"Legacy RandomValueLookup", "Random 50 Char length strings",
			"jar://file/LegacyLookupFiles/RandomValueLookup.txt"
		},
		{
			"Legacy SchoolNameLookup", "School and Universities name",
			"jar://file/LegacyLookupFiles/SchoolNameLookup.txt"
		},
		{
			"Legacy UsCitiesLookup", "Top 300 US cities by population density.",
			"jar://file/LegacyLookupFiles/UsCitiesLookup.txt"
		},
		{
			"Legacy UsCountiesLookup", "Top 1835 US counties by population density.",
			"jar://file/LegacyLookupFiles/UsCountiesLookup.txt"
		},
		{
			"Legacy USStateCodesLookup", "2 character State code",
			"jar://file/LegacyLookupFiles/USStateCodesLookup.txt"
		},
		{
			"Legacy USStatesLookup", "US states and territories",
			"jar://file/LegacyLookupFiles/USStatesLookup.txt"
		},
		{
			"Legacy WebURLsLookup", "top 20 websites by popularity",
			"jar://file/LegacyLookupFiles/WebURLsLookup.txt"
		}
	};

	private CryptoService crypto;
	/**
	 * Filled in setup by collecting the verified file lines into a new ArrayList owned by this
	 * instance; lookup reads one entry per masked value.
	 */
	protected List<String> replacements;
	/**
	 * Raw key bytes from the crypto service, read only on the LEGACY path in lookup.
	 */
	byte[] key;
	private LogService logger;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Collection<MaskingComponent> getDefaultInstances() {
		return createLegacyInstances(legacyInstanceData);
	}

	@Override
	public boolean getAllowFurtherInstances() {
		return true;
	}

	@Override
	public void validate() throws ComponentConfigurationException {
		// hashMethod is checked here because lookup switches on it, and a switch on a null enum
		// throws.
		GenericReference.checkRequiredReference(lookupFile, "lookupFile");
		if (hashMethod == null) {
			throw new ComponentConfigurationException("hash method can not be null.");
		}
	}

	@Override
	public void setup(@Nonnull ComponentService serviceProvider) {
		this.logger = serviceProvider.getLogService();
		// The file is read only when a reference is set; setupFile receives the shared cache so
		// instances built alike can reuse a loaded list.
		if (lookupFile != null) {
			replacements = LookupFileVerifier
					.setupFile(serviceProvider, lookupFile, logger, lookupLists, Boolean.TRUE)
					.stream().collect(Collectors.toCollection(ArrayList::new));
		}
		// The crypto service must be obtained before its raw key can be read on the next line.
		crypto = serviceProvider.getCryptoService(keyReference);
		key = crypto.getRawKey();
	}

	@Override
	public String mask(@Nullable String input) {

		// Null and empty input are returned as they are, with no hashing.
		if (input == null || input.equals("")) {
			return input;
		}

		int maskStart = 0;
		int maskEnd = input.length();

		// Skip over empty values, or values with only whitespace
		while (maskStart < maskEnd && Character.isWhitespace(input.charAt(maskStart))) {
			maskStart++;
		}

		// An input made only of whitespace ends here unmasked; past this check at least one
		// non-whitespace character exists, so the trailing loop cannot move maskEnd below
		// maskStart.
		if (maskStart == maskEnd) {
			return input;
		}

		while (maskEnd > 0 && Character.isWhitespace(input.charAt(maskEnd - 1))) {
			maskEnd--;
		}

		String lookupInput = input.substring(maskStart, maskEnd);
		// Case is classified on the trimmed text before any lowercasing, so a preserve-input
		// setting reflects what the caller sent.
		StringUtil.CaseClassification inputCase = StringUtil.classifyCase(lookupInput, this.maskedValueCase);
		if (!inputCaseSensitive) {
			lookupInput = lookupInput.toLowerCase();
		}

		String lookupResult = lookup(lookupInput);
		// The replacement is recased using the classification taken before hashing.
		lookupResult = StringUtil.getConfiguredCase(lookupResult, inputCase);
		// Only the trimmed range is replaced, so the whitespace survives even when the replacement
		// is longer or shorter than the original core; "  Bob " with replacement "Alice" gives "
		// Alice ".
		return new StringBuilder(input).replace(maskStart, maskEnd, lookupResult).toString();
	}

	private String lookup(String input) {
		String result;
		// Both branches pass replacements.size() as the bound, so the index is computed against
		// the list loaded in setup.
		switch (hashMethod) {
			case SHA256:
				// The hashed index comes back as a long and is cast to int before indexing the
				// list.
				result =
				replacements.get((int) crypto.computeHashedLookupIndex(input, replacements.size()));
				break;
			case LEGACY:
				// The LEGACY path hashes with the raw key stored in setup rather than through the
				// crypto service.
				result =
					replacements.get(Encryption.getLookupKey(input, replacements.size(), key));
				break;
			default:
				// Every current HashMethod constant has a case, so this branch only matters if a
				// constant is added without one.
				throw new RuntimeException("Unreachable code");
		}
		return result;
	}

	/**
	 * Builds one preset per data row; the presets are returned as components and are not set up
	 * here.
	 */
	private ArrayList<MaskingComponent> createLegacyInstances(Object[][] data) {
		ArrayList<MaskingComponent> algorithmInstances = new ArrayList<>();
		for (Object[] d : data) {
			SecureLookup secureLookup = new SecureLookup();
			secureLookup.name = d[0].toString();
			secureLookup.description = d[1].toString();

			// Wraps the third column, a jar path, as the required lookupFile reference that
			// validate checks.
			secureLookup.lookupFile = new FileReference(d[2].toString());
			// Presets hash the input exactly as given and return the file's values unchanged, with
			// the LEGACY hash selected on the next lines.
			secureLookup.inputCaseSensitive = true;
			secureLookup.maskedValueCase = StringUtil.CaseClassification.PRESERVE_LOOKUP_FILE;
			secureLookup.hashMethod = HashMethod.LEGACY;

			algorithmInstances.add(secureLookup);
		}
		return algorithmInstances;
	}
}
