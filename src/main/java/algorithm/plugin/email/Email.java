/*
 * Masks email strings by splitting them at the last "@" and masking the name and domain portions
 * independently, each according to its configured action. validate checks that each action comes
 * with exactly the settings it needs. setup then resolves any referenced algorithms, loads the
 * lookup list, trims the domain replacement and keys an HMAC-SHA256 from the crypto service. mask
 * depends on all of that state, so setup must run before it. Empty portions pass through
 * unchanged, and getDefaultInstances offers a hashing variant and a lookup variant, both replacing
 * the domain with a fixed string.
 */
package algorithm.plugin.email;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.GenericReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.helpers.LookupFileVerifier;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Email implements MaskingAlgorithm<String> {
	/*
	 * Type Declarations
	 */
	public enum NameAction {
		/**
		 * UNIQUE hashes the whole input, LOOKUP picks an entry from nameLookupFile, and
		 * APPLY_ALGORITHM delegates to the algorithm named by nameAlgorithm.
		 */
		UNIQUE, LOOKUP, APPLY_ALGORITHM
	}

	public enum DomainAction {
		REPLACEMENT, APPLY_ALGORITHM
	}

	/*
	 * Fields Required for the Plugin Framework
	 */
	private String name = "Email";

	private String description = "This Email algorithm masks the name and domain portions of emails separately. "
			+ "For each portion, the masking is based on the action specified. Any input without an \"@\" symbol "
			+ "will be masked by the specified nameAction.";

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean getAllowFurtherInstances() {
		return true;
	}

	@Override
	public Collection<MaskingComponent> getDefaultInstances() {
		// This instance leaves nameLookupFile and nameAlgorithm null, which validateNameAction
		// requires for UNIQUE.
		Email unique = new Email();
		unique.name = "Email Unique";
		unique.description = "An instance of the Email framework which masks the name portion by "
				+ "doing a SHA-256 hash of the entire input and then Base32 encoding the hash to be used "
				+ "as the value for the name. The domain portion is replaced by the string \"example.com\". Masked "
				+ "results will be unique.";
		unique.nameAction = NameAction.UNIQUE;
		unique.domainAction = DomainAction.REPLACEMENT;
		unique.domainReplacementString = "example.com";

		Email lookup = new Email();
		lookup.name = "Email SL";
		lookup.description = "An instance of the Email framework which masks the name portion through a "
				+ "Secure Lookup using a default lookup list. The domain portion is replaced by the string \"example.com\".";
		lookup.nameAction = NameAction.LOOKUP;
		lookup.domainAction = DomainAction.REPLACEMENT;
		// LOOKUP must supply nameLookupFile; setup turns it into lookupValues.
		lookup.nameLookupFile = new FileReference("jar://file/EmailNameLookupFile.txt");
		lookup.domainReplacementString = "example.com";

		List<MaskingComponent> componentList = new ArrayList<MaskingComponent>();
		componentList.add(unique);
		componentList.add(lookup);
		return componentList;
	}

	@Override
	public synchronized void setup(@Nonnull ComponentService serviceProvider) {
		// The crypto service serves two purposes: it computes the lookup index and it supplies the
		// raw key for the HMAC below.
		this.crypto = serviceProvider.getCryptoService(key);
		this.logger = serviceProvider.getLogService();

		// readyNameAlgorithm stays null when no name algorithm is configured, which is harmless
		// because applyNameAction calls it only under APPLY_ALGORITHM, and validate requires
		// nameAlgorithm for that action.
		if (nameAlgorithm != null) {
			this.readyNameAlgorithm = serviceProvider.getAlgorithmByName(this.nameAlgorithm,
					MaskingType.STRING);
		}

		if (domainAlgorithm != null) {
			this.readyDomainAlgorithm = serviceProvider.getAlgorithmByName(this.domainAlgorithm,
					MaskingType.STRING);
		}

		// The loaded values are copied into an ArrayList so lookup can fetch an entry by position;
		// without a file, lookupValues stays null.
		if (nameLookupFile != null) {
			this.lookupValues = new ArrayList<String>(
					LookupFileVerifier.setupFile(serviceProvider, nameLookupFile, logger, lookupLists));
		}

		// The trim happens here because applyDomainAction returns this string verbatim; validate
		// has already rejected a blank value for REPLACEMENT.
		if (domainReplacementString != null) {
			domainReplacementString = domainReplacementString.trim();
		}

		// The Mac is keyed with the raw key bytes, so UNIQUE output depends on the key as well as
		// the input; checked exceptions are rethrown unchecked, keeping only their message.
		try {
			this.sha = Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKey = new SecretKeySpec(crypto.getRawKey(), "HmacSHA256");
			sha.init(secretKey);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void validate() throws ComponentConfigurationException {
		validateNameAction(this.nameAction);
		validateDomainAction(this.domainAction);
	}

	private void validateNameAction(NameAction action) throws ComponentConfigurationException {
		// The null check must precede the switch, because switching on a null enum throws
		// NullPointerException; the field and the parameter hold the same value here.
		if (this.nameAction == null) {
			throw new ComponentConfigurationException("Name action is a required field");
		}
		switch (action) {
		case UNIQUE:
			// UNIQUE needs neither a lookup file nor an algorithm, so supplying either one is a
			// configuration error.
			if (this.nameLookupFile == null && this.nameAlgorithm == null) {
				break;
			}
			throw new ComponentConfigurationException(
					"Name action " + action.toString() + " must not supply a value for nameLookupFile or nameAlgorithm");
		case LOOKUP:
			if (this.nameLookupFile != null) {
				// A present reference is still run through the framework's required-reference
				// check.
				GenericReference.checkRequiredReference(nameLookupFile, "nameLookupFile");
			} else {
				throw new ComponentConfigurationException(
						"Name action " + action.toString() + " must supply a value for nameLookupFile");
			}
			if (this.nameAlgorithm != null) {
				throw new ComponentConfigurationException(
						"Name action " + action.toString() + " must not supply a value for nameAlgorithm");
			}
			break;
		case APPLY_ALGORITHM:
			if (this.nameAlgorithm == null) {
				throw new ComponentConfigurationException(
						"Name action " + action.toString() + " must supply a value for nameAlgorithm");
			}
			if (this.nameLookupFile != null) {
				throw new ComponentConfigurationException(
						"Name action " + action.toString() + " must not supply a value for nameLookupFile");
			}
			break;
		default:
			throw new RuntimeException("Unreachable code");
		}
	}

	private void validateDomainAction(DomainAction action) throws ComponentConfigurationException {
		if (this.domainAction == null) {
			throw new ComponentConfigurationException("Domain action is a required field");
		}
		switch (action) {
		case REPLACEMENT:
			// Trimming makes a whitespace-only replacement such as "   " count as empty, so it is
			// rejected.
			if (this.domainReplacementString != null && !this.domainReplacementString.trim().equals("")) {
				if (this.domainAlgorithm != null) {
					throw new ComponentConfigurationException("Domain action " + action.toString()
							+ " must not supply a value for domainAlgorithm");
				}
			} else {
				throw new ComponentConfigurationException("Domain action " + action.toString()
						+ " must supply a non-null, non-empty value for domainReplacementString");
			}
			break;
		case APPLY_ALGORITHM:
			if (this.domainAlgorithm != null) {
				// Under APPLY_ALGORITHM, any non-null domainReplacementString is rejected, even an
				// empty one.
				if (this.domainReplacementString != null) {
					throw new ComponentConfigurationException("Domain action " + action.toString()
							+ " must not supply a value for domainReplacementString");
				}
			} else {
				throw new ComponentConfigurationException(
						"Domain action " + action.toString() + " must supply a value for domainAlgorithm");
			}
			break;
		default:
			throw new RuntimeException("Unreachable code");
		}
	}

	/*
	 * Other fields specific to the Email framework
	 */

	public KeyReference key = new KeyReference();

	@JsonProperty(value = "nameAction", required = true)
	@JsonPropertyDescription("The action to apply to the name portion of the email.")
	public NameAction nameAction;

	@JsonProperty(value = "nameAlgorithm")
	@JsonPropertyDescription(
			"The masking algorithm to apply when the APPLY_ALGORITHM action is "
			+ "specified for nameAction. The referenced algorithm should have a masking type of String. "
			+ "The email algorithm will never pass a null or empty string to the referenced algorithm.")
	public AlgorithmInstanceReference nameAlgorithm;
	/**
	 * Holds the resolved instance of nameAlgorithm, set in setup.
	 */
	private MaskingAlgorithm<String> readyNameAlgorithm;

	@JsonProperty(value = "domainAction", required = true)
	@JsonPropertyDescription("The action to apply to the domain portion of the email.")
	public DomainAction domainAction;

	@JsonProperty("nameLookupFile")
	@JsonPropertyDescription("Reference to a UTF-8 encoded file containing newline separated "
			+ "replacement values for the name portion of the email.")
	public FileReference nameLookupFile;

	@JsonProperty("domainReplacementString")
	@JsonPropertyDescription("The replacement string to use when the REPLACEMENT action is "
			+ "selected. This string will replace the entire domain of the email.")
	public String domainReplacementString;

	@JsonProperty("domainAlgorithm")
	@JsonPropertyDescription("The masking algorithm to apply when the APPLY_ALGORITHM action is "
			+ "specified for domainAction. The referenced algorithm should have a masking type of String. "
			+ "The email algorithm will never pass a null or empty string to the referenced algorithm.")
	public AlgorithmInstanceReference domainAlgorithm;
	private MaskingAlgorithm<String> readyDomainAlgorithm;

	private CryptoService crypto;
	private Mac sha;
	private LogService logger;

	/**
	 * The cache holds its values weakly and is handed to LookupFileVerifier when setup loads the
	 * lookup file.
	 */
	private final Cache<String, List<String>> lookupLists = CacheBuilder.newBuilder().weakValues().build();
	protected List<String> lookupValues;

	// ------- end configuration parameters ---------

	private String hash(String input) {
		// doFinal hashes the UTF-8 bytes into 32 bytes. Base32 turns those into 52 characters plus
		// 4 "=" padding characters, and replaceAll strips the padding, leaving a 52-character
		// name.
		sha.reset();
		byte[] data = sha.doFinal(input.getBytes(StandardCharsets.UTF_8));
		String hashedVal = BaseEncoding.base32().encode(data);
		return hashedVal.replaceAll("=", "");
	}

	private String lookup(String input) {
		// Only the name portion selects the entry; the crypto service derives the index from that
		// text and the list size, and the result is cast to int.
		return lookupValues.get((int) crypto.computeHashedLookupIndex(input, lookupValues.size()));
	}

	@Override
	public String mask(@Nullable String input) throws MaskingException {
		// Null and blank inputs are returned untouched, without trimming.
		if ((input == null) || input.trim().equals("")) {
			return input;
		}
		input = input.trim();
		// A lone "@" would otherwise split into two empty portions and come back as "@" anyway; it
		// is returned directly.
		if (input.equals("@")) {
			return input;
		}

		int splitIndex = input.lastIndexOf('@');
		if (splitIndex == -1) {
			// Without an "@", the whole trimmed input is masked as a name, and the result contains
			// no "@".
			return applyNameAction(input, input, nameAction);
		} else {
			String nameInput = input.substring(0, splitIndex);
			String domainInput;
			// A trailing "@" yields an empty domain, which applyDomainAction passes through, so
			// "bob@" becomes the masked name followed by "@".
			if (splitIndex == input.length() - 1) {
				domainInput = "";
			} else {
				domainInput = input.substring(splitIndex + 1);
			}
			String maskedName = applyNameAction(input, nameInput, nameAction);
			String maskedDomain = applyDomainAction(domainInput, domainAction);
			return maskedName + "@" + maskedDomain;
		}
	}

	private String applyNameAction(String entireInput, String namePortionInput, NameAction action) throws MaskingException {
		// An empty name, as in "@x.com", stays empty, so the referenced name algorithm never
		// receives an empty string.
		if (namePortionInput.length() == 0) {
			return namePortionInput;
		}

		switch (action) {
		case UNIQUE:
			// The entire trimmed input is hashed, not just the name portion.
			return hash(entireInput);
		case LOOKUP:
			return lookup(namePortionInput);
		case APPLY_ALGORITHM:
			return readyNameAlgorithm.mask(namePortionInput);
		default:
			throw new RuntimeException("Unreachable code");
		}
	}

	private String applyDomainAction(String input, DomainAction action) throws MaskingException {
		// An empty domain is kept empty, so neither the replacement nor the domain algorithm is
		// applied to it.
		if (input.length() == 0) {
			return input;
		}
		switch (action) {
		case REPLACEMENT:
			// The whole domain is replaced by the same string, whatever it contained.
			return domainReplacementString;
		case APPLY_ALGORITHM:
			return readyDomainAlgorithm.mask(input);
		default:
			throw new RuntimeException("Unreachable code");
		}
	}
}
