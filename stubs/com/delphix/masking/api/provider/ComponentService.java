// Stand-in for the masking engine's API (the engine can't be had): only the members the plug-in calls.
package com.delphix.masking.api.provider;

import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.referenceType.AlgorithmInstanceReference;
import com.delphix.masking.api.plugin.referenceType.FileReference;
import com.delphix.masking.api.plugin.referenceType.KeyReference;
import com.delphix.masking.api.plugin.referenceType.MappingSetReference;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import org.codehaus.janino.ExpressionEvaluator;

/**
 * The engine's services to one algorithm instance.
 */
public interface ComponentService {
    LogService getLogService();

    String getInstanceName();

    CryptoService getCryptoService(KeyReference key);

    InputStream openInputFile(FileReference file) throws IOException;

    /**
     * Another algorithm instance, configured, validated and set up.
     */
    <T> MaskingAlgorithm<T> getAlgorithmByName(AlgorithmInstanceReference ref, MaskingAlgorithm.MaskingType type);

    /**
     * What is known of the column being masked, or null.
     */
    MaskValueMetadata getMaskValueMetadata();

    /**
     * A connection to the database that holds the mapping set.
     */
    Connection openMappingConnection(MappingSetReference mappingSet);

    ExpressionEvaluator createJaninoExpressionEvaluator();

    void cookJaninoExpression(ExpressionEvaluator evaluator, String expression) throws Exception;
}
