/*
 * Replaces each string with a value drawn from a mapping table in a database, so the same input
 * gets the same output on every run. setup reads the key and opens the connection. It then checks
 * a stored sentinel and the schema version, and loads all existing pairs for this instance into an
 * in-memory map. mask cleans and encrypts the input, then looks it up, asking the database
 * function get_mapping for a new pair when it is absent, and decrypts the stored output before
 * returning it. In REIDENTIFY mode the map is loaded reversed, so the same lookup turns an
 * encrypted output back into its input; tearDown reports the counters and closes the connection.
 */
package algorithm.plugin.mapping;

import algorithm.plugin.Encryption;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.exception.NonConformantDataException;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.plugin.referenceType.MappingSetReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.api.provider.MaskValueMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Mapping implements MaskingAlgorithm<String> {
    public LogService logger;
    /**
     * Names the key fetched from the crypto service in setup; its raw bytes encrypt inputs and
     * decrypt stored outputs.
     */
    public KeyReference keyReference = new KeyReference();
    protected ComponentService componentService;
    /**
     * Raw key bytes set in setup; mask and verifyEncryptionKey both depend on it, so setup must
     * run before mask.
     */
    private byte[] key;
    /**
     * Cache of encrypted pairs, keyed by encrypted input in MASK and TOKENIZE mode and by
     * encrypted output in REIDENTIFY mode. getMappings fills it and getValueFromProc extends it,
     * both with putIfAbsent, so an existing pair is never overwritten.
     */
    private LinkedHashMap<String, String> map = new LinkedHashMap<>();
    /**
     * Opened in setup from the mapping set and closed in tearDown; every query in this class uses
     * it.
     */
    private Connection conn;
    // statistics gathering
    private long totalMaskedValues;
    private long totalInitialMappings;
    private long totalMappingsCreated;
    private long totalFailedMappings;
    // we will print out up to a large number of failed mappings instead of the count, so that if multiple tasks use this engine
    // with exactly the right number of mapping values, the resulting warnings will be useful. We cap it to reduce memory
    // requirements and log file sizes
    private final Set<String> failedMapValues = new HashSet<>();
    /**
     * Once the set holds this many distinct values, new failures still raise totalFailedMappings
     * but are no longer recorded, and tearDown reports the size as a lower bound.
     */
    private static final long MAX_UNMAPPED_SET_SIZE = 1000000;
    // plug-in parameters
    private String instanceName;
    private MaskingAlgorithm.MaskingMode mode;
    /**
     * Set in setup from the column metadata; it is Integer.MAX_VALUE when no usable limit is
     * given.
     */
    private Integer maxOutputLength;
    /**
     * Used both as the column name read in verifyEncryptionKey and as the plaintext whose
     * encryption must equal that column's value.
     */
    private static final String SENTINEL = "sentinel";

    public String getName() {
        return "Mapping";
    }

    public String getDescription() {
        return "The Mapping Algorithm will provide a 1-to-1 mapping between a given user input and a mapping value from a list provided by the user. Once mappings are established they are reused whenever the algorithm is run.";
    }

    public boolean getAllowFurtherInstances() {
        return true;
    }

    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    @JsonProperty(value = "ignoreCharacters", required = false)
    @JsonPropertyDescription("ignoreCharacters")
    public List<Integer> ignoreCharacters;

    @JsonProperty(value = "mappingSet", required = true)
    @JsonPropertyDescription("mappingSet")
    public MappingSetReference mappingSet;

    @Override
    public String mask(@Nullable String input) throws MaskingException {
        // early return for null/empty strings
        if (input == null || input.trim().isEmpty()) {
            // Null, empty and whitespace-only values come back unchanged, untrimmed and uncounted.
            return input;
        }
        // trim external spaces
        input = input.trim();
        // iterate over ignore character code points and remove them (or use input if there's no chars to remove)
        if (ignoreCharacters != null && !ignoreCharacters.isEmpty()) {
            // Stripping happens before encryption, so inputs that differ only in ignored
            // characters share one mapping: with ignoreCharacters [45], "12-345" and "12345" both
            // become "12345".
            StringBuilder strBuilder = new StringBuilder(input.length());
            for (char c : input.toCharArray()) {
                if (!ignoreCharacters.contains((int) c)) {
                    strBuilder.append(c);
                }
            }
            input = strBuilder.toString();
        }

        // The map lookup relies on the same input and key producing the same encrypted string as
        // when the pair was stored.
        String encInput = Encryption.encrypt(input, key);
        String encResult;
        if (map.containsKey(encInput)) {
            encResult = map.get(encInput);
        } else {
            // In REIDENTIFY mode the map is keyed by outputs, so a missing entry is an error
            // rather than a reason to create a pair.
            if (mode == MaskingAlgorithm.MaskingMode.REIDENTIFY) {
                throw new NonConformantDataException("Attempting to reidentify a value that was not tokenized.");
            }
            try {
                encResult = getValueFromProc(encInput);
            } catch (SQLException e) {
                throw new RuntimeException("Error getting mapping value: ", e);
            }
            // A null from the database function means no free output value was left; the plaintext
            // input is kept, up to the cap, so tearDown can report how many distinct new values
            // are needed.
            if (encResult == null) {
                totalFailedMappings++;
                if (failedMapValues.size() < MAX_UNMAPPED_SET_SIZE) {
                    failedMapValues.add(input);
                }
                throw new NonConformantDataException("Failed to map value. No free mappings are available.");
            }
        }
        String result = Encryption.decrypt(encResult, key);
        // Example: with a limit of 5 and a decrypted value "London", length 6 exceeds it, so the
        // value is rejected, while the pair stays in the map.
        if (result.length() > maxOutputLength) {
            throw new NonConformantDataException("Mapping output value exceeds maximum value length of " + maxOutputLength + " characters");
        }
        totalMaskedValues++;
        return result;
    }

    /**
     * Loads every stored pair for this instance name into map, skipping rows with a null input;
     * when a key repeats, the first row returned wins. It reads mode, so setMaskingMode must run
     * before setup for REIDENTIFY to load the pairs reversed.
     */
    private void getMappings() throws SQLException {
        final String sql = "SELECT input, output FROM mappings WHERE input IS NOT NULL AND algorithm_cd=?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, this.instanceName);
        ResultSet resultSet = stmt.executeQuery();
        while (resultSet.next()) {
            if (mode == MaskingAlgorithm.MaskingMode.REIDENTIFY) {
                map.putIfAbsent(resultSet.getString("output"), resultSet.getString("input"));
            } else {
                map.putIfAbsent(resultSet.getString("input"), resultSet.getString("output"));
            }
            totalInitialMappings++;
        }
        stmt.close();
    }

    /**
     * Calls the database function get_mapping with the instance name and encrypted input; it
     * yields a stored output, or null when none can be assigned. A non-null result is cached and
     * counted as created; if several rows come back, the last one is returned.
     */
    private String getValueFromProc(String input) throws SQLException {
        final String sql = "select get_mapping(?,?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, this.instanceName);
        stmt.setString(2, input);
        ResultSet results = stmt.executeQuery();
        String result = null;
        while(results.next()){
            result = results.getString(1);
            if(result!=null){
                map.putIfAbsent(input, result);
                totalMappingsCreated++;
            }
        }
        stmt.close();
        return result;
    }

    // verify there is a match between encryption key and mappings used to create this dataset
    private void verifyEncryptionKey() {
        // Reads only the first metadata row for this instance. A missing row, a sentinel that
        // differs from the encryption of "sentinel" under the current key, or a version other than
        // "2.0" each stop setup with a RuntimeException.
        final String sql = "select version, sentinel from mapping_algorithm_metadata where algorithm_cd=?";
        try (PreparedStatement stmt = conn.prepareStatement(sql);) {
            stmt.setString(1, this.instanceName);
            ResultSet results = stmt.executeQuery();
            String encryptedSentinel = null;
            if (!results.next()) {
                throw new RuntimeException("No mapping metadata found.");
            }
            // check encryption key against sentinel value
            encryptedSentinel = results.getString(SENTINEL);
            if (!encryptedSentinel.equals(Encryption.encrypt(SENTINEL, key))) {
                throw new RuntimeException("Unable to decrypt mappings. Encryption key for algorithm does not match mappings.");
            }
            // check version number
            if (!"2.0".equals(results.getString("version"))) {
                throw new RuntimeException("Mapping algorithm and schema version mismatch.");
            }
        } catch (SQLException e) {
            throw new RuntimeException("Error obtaining encryption key for verification: ", e);
        }
    }

    public void setMaskingMode(MaskingAlgorithm.MaskingMode maskingMode) {
        // Only MASK, TOKENIZE and REIDENTIFY are accepted; any other mode fails here.
        if (maskingMode != MaskingAlgorithm.MaskingMode.MASK && maskingMode != MaskingAlgorithm.MaskingMode.REIDENTIFY && maskingMode != MaskingAlgorithm.MaskingMode.TOKENIZE) {
            throw new RuntimeException("Masking mode not supported: " + maskingMode.toString());
        }
        // Ignore characters are allowed only in MASK mode; this check reads ignoreCharacters, so
        // that setting must be in place before the mode is set.
        if (ignoreCharacters != null && !ignoreCharacters.isEmpty()) {
            if (maskingMode == MaskingAlgorithm.MaskingMode.REIDENTIFY || maskingMode == MaskingAlgorithm.MaskingMode.TOKENIZE) {
                throw new RuntimeException("Cannot run tokenization/reidentification while the mapping algorithm is configured with ignore characters.");
            }
        }
        this.mode = maskingMode;
    }

    /**
     * Order matters: key, instanceName and the connection must all be set before
     * verifyEncryptionKey and getMappings use them, and any SQL failure aborts setup.
     */
    public void setup(@Nonnull ComponentService serviceProvider) {
        this.componentService = serviceProvider;
        key = serviceProvider.getCryptoService(this.keyReference).getRawKey();
        this.instanceName = serviceProvider.getInstanceName();
        conn = serviceProvider.openMappingConnection(mappingSet);
        logger = serviceProvider.getLogService();
        try {
            verifyEncryptionKey();
            getMappings();
        } catch (SQLException e) {
            throw new RuntimeException("Error during algorithm setup: ", e);
        }
        MaskValueMetadata meta = componentService.getMaskValueMetadata();
        // Example: a string max length of 20 gives 20, while null metadata or a length of 0 gives
        // Integer.MAX_VALUE, which in effect disables the length check in mask.
        maxOutputLength = meta != null && meta.getStringMaxLength() >= 1 ? meta.getStringMaxLength() : Integer.MAX_VALUE;
    }

    /**
     * Checks configuration only: each ignore code point must lie between 0 and 127, and
     * mappingSet.checkValid checks the connection settings.
     */
    public void validate() throws ComponentConfigurationException {
        // validate codepoints for ignore characters are within the ASCII range
        if (ignoreCharacters != null && !ignoreCharacters.isEmpty()) {
            for (Integer ignoreCharCode : ignoreCharacters) {
                if (ignoreCharCode > 127 || ignoreCharCode < 0) {
                    throw new ComponentConfigurationException("Ignore characters must be in the range of 0-127");
                }
            }
        }
        // validate mapping set connection parameters
        mappingSet.checkValid();
    }


    @Override
    public void tearDown() {
        // The connection is closed before logging, so a close failure throws and the statistics
        // are not written.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                throw new RuntimeException("Error closing connection: ", e);
            }
        }
        // prevent NPE. Not sure what conditions cause this.
        if (logger == null) {
            return;
        }
        logger.info(this.instanceName + ": Masked values: " + totalMaskedValues + ", Total initial mappings: " + totalInitialMappings + ", Total mappings created: " + totalMappingsCreated);
        if (totalFailedMappings > 0) {
            int uniqueUnmappedValues = failedMapValues.size();
            // The message says "At least" when the set reached MAX_UNMAPPED_SET_SIZE, because
            // further distinct failures were not recorded.
            logger.warn(this.instanceName + ": Failed to mask " + totalFailedMappings + " values because the supply of unmapped values has been exhausted. "
                    + (uniqueUnmappedValues == MAX_UNMAPPED_SET_SIZE ? "At least " : "Exactly ") + uniqueUnmappedValues + " new mapping values are required to mask this data set.");
        }
    }
}
