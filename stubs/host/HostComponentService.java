// Stand-in for the masking engine (the engine can't be had): its services to one algorithm instance.
package host;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.plugin.referenceType.MappingSetReference;
import com.delphix.masking.api.provider.ComponentService;
import com.delphix.masking.api.provider.CryptoService;
import com.delphix.masking.api.provider.LogService;
import com.delphix.masking.api.provider.MaskValueMetadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.codehaus.janino.ExpressionEvaluator;

public class HostComponentService implements ComponentService {
    private static final String BUNDLED_FILE = "jar://file/";

    private final Runner runner;
    private final String instanceName;
    private final MaskingAlgorithm.MaskingType type;

    public HostComponentService(Runner runner, String instanceName, MaskingAlgorithm.MaskingType type) {
        this.runner = runner;
        this.instanceName = instanceName;
        this.type = type;
    }

    @Override
    public LogService getLogService() {
        return runner.log;
    }

    @Override
    public String getInstanceName() {
        return instanceName;
    }

    @Override
    public CryptoService getCryptoService(KeyReference key) {
        // The key argument is unused: every call gets the key the runner holds for this instance's
        // name, whereas the engine's service works from the key reference it is passed.
        return new HostCryptoService(runner.keyFor(instanceName));
    }

    /**
     * jar://file/PATH is the resource PATH bundled with the plug-in; a file: URI or a plain path is
     * a file on disk.
     */
    @Override
    public InputStream openInputFile(FileReference file) throws IOException {
        String uri = file.getValue();
        if (uri.startsWith(BUNDLED_FILE)) {
            InputStream in = getClass().getClassLoader().getResourceAsStream(uri.substring(BUNDLED_FILE.length()));
            if (in == null) {
                throw new FileNotFoundException("No bundled file " + uri);
            }
            return in;
        }
        if (uri.startsWith("file:")) {
            return Files.newInputStream(Path.of(URI.create(uri)));
        }
        // Any other scheme fails here, http: and https: included, though the engine's file
        // references may name them.
        if (uri.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            throw new IOException("Unsupported file reference " + uri);
        }
        return Files.newInputStream(Path.of(uri));
    }

    @Override
    public <T> MaskingAlgorithm<T> getAlgorithmByName(AlgorithmInstanceReference ref, MaskingAlgorithm.MaskingType requested) {
        return runner.reference(ref.getValue(), requested);
    }

    /**
     * Known only when the runner is given --column-size.
     */
    @Override
    public MaskValueMetadata getMaskValueMetadata() {
        Integer columnSize = runner.columnSize;
        if (columnSize == null) {
            return null;
        }
        return new MaskValueMetadata() {
            @Override
            public int getStringMaxLength() {
                return columnSize;
            }

            @Override
            public MaskingAlgorithm.MaskingType getMaskingType() {
                return type;
            }
        };
    }

    @Override
    public Connection openMappingConnection(MappingSetReference mappingSet) {
        try {
            return DriverManager.getConnection(mappingSet.getValue());
        } catch (SQLException e) {
            throw new RuntimeException("Cannot connect to mapping set: " + e.getMessage(), e);
        }
    }

    @Override
    public ExpressionEvaluator createJaninoExpressionEvaluator() {
        return new ExpressionEvaluator();
    }

    @Override
    public void cookJaninoExpression(ExpressionEvaluator evaluator, String expression) throws Exception {
        evaluator.cook(expression);
    }
}
