/*
 * Masks binary values by replacing each non-empty input with the whole contents of one of up to 50
 * attached replacement files. validate checks the file list's size and reference types. setup
 * obtains the logging and crypto services from the host and confirms that every file opens. mask
 * then picks a file by a hashed index from the crypto service, or takes the sole file when only
 * one exists, and reads it fully into a new buffer; a per-instance count of masked values is
 * logged by tearDown.
 */
package algorithm.plugin.binaryLookup;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.ComponentConfigurationException;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.GenericReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BinaryLookup implements MaskingAlgorithm<ByteBuffer> {

    private LogService logger;
    private CryptoService crypto;

    protected ComponentService serviceProvider;

    @JsonProperty("lookupFiles")
    @JsonPropertyDescription("Reference to a list of replacement files which uploaded by a user and attached to the algorithm")
    public List<FileReference> lookupFiles;

    /**
     * Passed to getCryptoService in setup, so the file chosen for an input depends on this key.
     */
    public KeyReference key = new KeyReference();

    /**
     * Incremented once per replacement read in mask and reported by tearDown.
     */
    private long totalMaskedValues;

    protected final static int MAXIMUM_NUMBER_OF_FILES = 50;

    /**
     * Chunk size for copying a replacement file; larger files are read in several passes.
     */
    private static final int MAX_BUFFER_ALLOC = 65536;

    @Override
    public String getName() {
        return "Binary Lookup";
    }

    @Override
    public String getDescription() {
        return "This Binary Lookup algorithm returns a replacement value provided from the list of lookupFiles uploaded:\n"
                + "1. A hash is computed on the input and a replacement file is chosen for the hashed input\n"
                + "2. If the input to the mask method is null, the output to the datasource will be null\n"
                + "3. If the input to the mask method is an empty bytebuffer, the method will return the same object back to datasource\n"
                + "4. A maximum of 50 replacement files can be used for this algorithm. "
                + "If more than 50 files are attached to the algorithm, an exception will be thrown to the UI when the masking job runs";
    }

    @Override
    public Collection<MaskingComponent> getDefaultInstances() {
        return Collections.emptyList();
    }

    @Override
    public boolean getAllowFurtherInstances() {
        return true;
    }

    @Override
    public void setup(@Nonnull ComponentService sp) {
        serviceProvider = sp;
        logger = serviceProvider.getLogService();
        crypto = serviceProvider.getCryptoService(key);
        // Fails setup as soon as a file cannot be opened, rather than on the first masked value;
        // this requires lookupFiles to be non-null.
        lookupFiles.forEach(this::checkForMissingFile);
    }

    private void checkForMissingFile(FileReference f) {
        // Both a null stream and an IOException surface as a plain RuntimeException carrying only
        // the original message.
        try (InputStream is = serviceProvider.openInputFile(f)) {
            if (is == null) {
                throw new RuntimeException("Replacement file missing: " + f.getValue());
            }
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public void validate() throws ComponentConfigurationException {
        // The size check runs before the loop, so a null list is reported as a configuration error
        // rather than a NullPointerException.
        validateNumberOfFiles(lookupFiles);
        for (FileReference f : lookupFiles) {
            GenericReference.checkRequiredReference(f, "lookupFiles");
            validateFileReferenceType(FileReference.FileReferenceType.fromReference(f));
        }
    }

    private void validateNumberOfFiles(List<FileReference> list) throws ComponentConfigurationException {
        if (list == null) {
            throw new ComponentConfigurationException("Missing required field 'lookupFiles'");
        }
        // Accepted sizes are 1 to 50 inclusive, so 0 and 51 both fail.
        if (list.size() <= 0) {
            throw new ComponentConfigurationException("There are no replacement files attached to the algorithm");
        } else if (list.size() > MAXIMUM_NUMBER_OF_FILES) {
            throw new ComponentConfigurationException("Cannot upload more than " + MAXIMUM_NUMBER_OF_FILES +
                    " files");
        }
    }

    private void validateFileReferenceType(FileReference.FileReferenceType type)
            throws ComponentConfigurationException {
        // Only non-remote references pass; HTTP and HTTPS URIs are rejected at validation time.
        if (type.equals(FileReference.FileReferenceType.HTTP) ||
                type.equals(FileReference.FileReferenceType.HTTPS)) {
            throw new ComponentConfigurationException("Creation of Algorithms with Lookup Files having http/https Remote URIs is not currently supported");
        }
    }

    @Override
    public ByteBuffer mask(@Nullable ByteBuffer input) {
        if (input == null) {
            return null;
        }

        // An empty buffer comes back as the same object and is not counted in totalMaskedValues.
        if (!input.hasRemaining()) {
            return input;
        }

        int size = lookupFiles.size();

        FileReference replacementFileRef;
        // With one file no hash is computed, so every non-empty input maps to that file.
        if (size == 1) {
            replacementFileRef = lookupFiles.get(0);
        } else {
            // The long from the crypto service is narrowed to int and used directly as a list
            // index, so it must lie in 0..size-1.
            int index = lookup(input, size);
            replacementFileRef = lookupFiles.get(index);
        }

        // The whole file becomes the output regardless of input length; try-with-resources closes
        // the stream, and any failure is rethrown keeping only its message.
        try (InputStream replacementFile = serviceProvider.openInputFile(replacementFileRef)) {
            totalMaskedValues++;
            return ByteBuffer.wrap(convertInputStreamToByteArray(replacementFile));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private int lookup(ByteBuffer input, int size) {
        return (int) crypto.computeHashedLookupIndex(input, size);
    }

    public byte[] convertInputStreamToByteArray(InputStream is) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[MAX_BUFFER_ALLOC];

        try {
            // read returns -1 only at end of stream, and each pass copies just the nRead bytes
            // received; a 100000-byte file takes at least two reads of up to 65536 bytes.
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The stream is not closed here; closing it is left to mask's try-with-resources.
        return buffer.toByteArray();
    }

    public void tearDown() {
        // Logs only when setup has supplied a logger and at least one value was masked.
        if (logger != null && totalMaskedValues != 0) {
            logger.info("Masked values: " + totalMaskedValues);
        }
    }
}
