// Stand-in for the masking engine (the engine can't be had): it loads the plug-in's algorithms,
// configures and sets up an instance, and masks the values read from standard input.
package host;

import algorithm.plugin.Encryption;

import com.delphix.masking.api.plugin.AlgorithmLogicalField;
import com.delphix.masking.api.plugin.MaskingAlgorithm;
import com.delphix.masking.api.plugin.MaskingAlgorithm.MaskingMode;
import com.delphix.masking.api.plugin.MaskingAlgorithm.MaskingType;
import com.delphix.masking.api.plugin.MaskingBatch;
import com.delphix.masking.api.plugin.MaskingComponent;
import com.delphix.masking.api.plugin.exception.MaskingException;
import com.delphix.masking.api.plugin.utils.GenericData;
import com.delphix.masking.api.plugin.utils.GenericDataRow;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

public class Runner {
    static final String USAGE = "usage: list\n"
            + "       mask INSTANCE [--mode MASK|TOKENIZE|REIDENTIFY] [--key BASE64] [--column-size N] [--instance FILE]...\n"
            + "       load-mapping INSTANCE VALUES_FILE [--key BASE64] [--instance FILE]...\n"
            + "INSTANCE is a default instance's name or a JSON file: {\"algorithm\": \"...\", \"name\": \"...\", ...}";
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<Class<?>, MaskingType> TYPES = Map.of(
            String.class, MaskingType.STRING,
            LocalDateTime.class, MaskingType.LOCAL_DATE_TIME,
            BigDecimal.class, MaskingType.BIG_DECIMAL,
            ByteBuffer.class, MaskingType.BYTE_BUFFER,
            Object.class, MaskingType.OBJECT,
            GenericDataRow.class, MaskingType.GENERIC_DATA_ROW);

    /** Fills an algorithm's JSON fields; its methods are not setters. */
    final ObjectMapper mapper = JsonMapper.builder().addModule(new JavaTimeModule())
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .visibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE).build();
    final List<MaskingAlgorithm<?>> algorithms = new ArrayList<>();
    /** Instances configured with --instance, by name. */
    final Map<String, JsonNode> configured = new HashMap<>();
    final HostLogService log;
    MaskingMode mode = MaskingMode.MASK;
    byte[] key;
    Integer columnSize;

    Runner(PrintStream err) {
        this.log = new HostLogService(err);
        ServiceLoader.load(MaskingAlgorithm.class).forEach(algorithms::add);
    }

    public static void main(String[] args) {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        PrintStream err = new PrintStream(System.err, true, StandardCharsets.UTF_8);
        System.exit(run(args, System.in, out, err));
    }

    /**
     * Runs one command; returns the exit status.
     */
    public static int run(String[] args, InputStream in, PrintStream out, PrintStream err) {
        try {
            Runner runner = new Runner(err);
            if (args.length == 1 && args[0].equals("list")) {
                runner.list(out);
                return 0;
            }
            if (args.length >= 2 && args[0].equals("mask")) {
                runner.parseOptions(args, 2);
                runner.mask(args[1], in, out);
                return 0;
            }
            if (args.length >= 3 && args[0].equals("load-mapping")) {
                runner.parseOptions(args, 3);
                out.println(runner.loadMapping(args[1], Path.of(args[2])));
                return 0;
            }
            err.println(USAGE);
            return 2;
        } catch (Exception e) {
            err.println("ERROR: " + message(e));
            return 1;
        }
    }

    private static String message(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    void parseOptions(String[] args, int from) throws Exception {
        for (int i = from; i < args.length; i += 2) {
            if (i + 1 == args.length) {
                throw new IllegalArgumentException("Missing value for " + args[i]);
            }
            String value = args[i + 1];
            switch (args[i]) {
                case "--mode":
                    mode = MaskingMode.valueOf(value);
                    break;
                case "--key":
                    key = Base64.getDecoder().decode(value);
                    if (key.length != HostCryptoService.KEY_LENGTH) {
                        throw new IllegalArgumentException("--key must be " + HostCryptoService.KEY_LENGTH + " bytes");
                    }
                    break;
                case "--column-size":
                    columnSize = Integer.parseInt(value);
                    break;
                case "--instance":
                    JsonNode node = mapper.readTree(new File(value));
                    configured.put(node.path("name").asText(), node);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i] + "\n" + USAGE);
            }
        }
    }

    /**
     * The --key given, else the first 16 bytes of SHA-256 of the instance name.
     */
    byte[] keyFor(String instanceName) {
        if (key != null) {
            return key;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(instanceName.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, HostCryptoService.KEY_LENGTH);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void list(PrintStream out) {
        for (MaskingAlgorithm<?> algorithm : algorithms) {
            out.println(algorithm.getName() + " [" + typeOf(algorithm) + "]: " + algorithm.getDefaultInstances().stream()
                    .map(MaskingComponent::getName).collect(Collectors.joining(", ")));
        }
    }

    /** An algorithm instance and the name the engine knows it by. */
    static class Instance {
        final String name;
        final MaskingAlgorithm<Object> algorithm;

        @SuppressWarnings("unchecked")
        Instance(String name, MaskingComponent algorithm) {
            this.name = name;
            this.algorithm = (MaskingAlgorithm<Object>) algorithm;
        }
    }

    /**
     * The configuration in a JSON file or given with --instance, or null.
     */
    JsonNode configuration(String nameOrFile) throws Exception {
        Path file = Path.of(nameOrFile);
        return Files.isRegularFile(file) ? mapper.readTree(file.toFile()) : configured.get(nameOrFile);
    }

    /**
     * A JSON file, an instance configured with --instance, or a default instance.
     */
    Instance instance(String nameOrFile) throws Exception {
        JsonNode configuration = configuration(nameOrFile);
        if (configuration != null) {
            return configure(configuration);
        }
        for (MaskingAlgorithm<?> algorithm : algorithms) {
            for (MaskingComponent instance : algorithm.getDefaultInstances()) {
                if (instance.getName().equals(nameOrFile)) {
                    return new Instance(nameOrFile, instance);
                }
            }
        }
        throw new IllegalArgumentException("Unknown algorithm instance " + nameOrFile);
    }

    /**
     * A new instance of the named algorithm, its JSON fields filled from the configuration.
     */
    Instance configure(JsonNode configuration) throws Exception {
        ObjectNode fields = configuration.deepCopy();
        String algorithmName = fields.path("algorithm").asText();
        fields.remove("algorithm");
        MaskingAlgorithm<?> type = algorithms.stream()
                .filter(a -> algorithmName.equals(a.getName()) || algorithmName.equals(a.getClass().getName())
                        || algorithmName.equals(a.getClass().getSimpleName()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown algorithm '" + algorithmName + "'"));
        if (!type.getAllowFurtherInstances()) {
            throw new IllegalArgumentException("Algorithm " + type.getName() + " allows no instances beside its own");
        }
        String name = fields.has("name") ? fields.remove("name").asText() : type.getName();
        MaskingAlgorithm<?> algorithm = type.getClass().getDeclaredConstructor().newInstance();
        mapper.readerForUpdating(algorithm).readValue(fields);
        return new Instance(name, algorithm);
    }

    /**
     * Another instance for getAlgorithmByName: "PLUGIN:INSTANCE" or "INSTANCE", set up to mask.
     */
    <T> MaskingAlgorithm<T> reference(String value, MaskingType requested) {
        String name = value.substring(value.lastIndexOf(':') + 1);
        try {
            Instance instance = instance(name);
            MaskingType type = typeOf(instance.algorithm);
            if (type != requested) {
                throw new IllegalArgumentException("Algorithm instance " + name + " masks " + type + ", not " + requested);
            }
            instance.algorithm.setMaskingMode(MaskingMode.MASK);
            instance.algorithm.validate();
            instance.algorithm.setup(new HostComponentService(this, name, type));
            @SuppressWarnings("unchecked")
            MaskingAlgorithm<T> algorithm = (MaskingAlgorithm<T>) (MaskingAlgorithm<?>) instance.algorithm;
            return algorithm;
        } catch (Exception e) {
            throw new RuntimeException(message(e), e);
        }
    }

    /**
     * Loads the mapping set of a configured Mapping instance: creates the schema if absent, stores
     * the instance's metadata and each line of the values file as a free value, encrypted under the
     * instance key.
     */
    String loadMapping(String nameOrFile, Path values) throws Exception {
        JsonNode configuration = configuration(nameOrFile);
        if (configuration == null) {
            throw new IllegalArgumentException("load-mapping needs a configured Mapping instance, not " + nameOrFile);
        }
        String name = configure(configuration).name;
        byte[] instanceKey = keyFor(name);
        String sentinel = Encryption.encrypt("sentinel", instanceKey);
        try (Connection connection = DriverManager.getConnection(configuration.path("mappingSet").asText());
                InputStream schema = getClass().getResourceAsStream("/mapping-schema.sql")) {
            connection.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO mapping_algorithm_metadata (algorithm_cd, version, sentinel) VALUES (?, ?, ?) ON CONFLICT DO NOTHING")) {
                insert.setString(1, name);
                insert.setString(2, "2.0");
                insert.setString(3, sentinel);
                insert.executeUpdate();
            }
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT sentinel FROM mapping_algorithm_metadata WHERE algorithm_cd = ?")) {
                select.setString(1, name);
                ResultSet result = select.executeQuery();
                if (result.next() && !sentinel.equals(result.getString(1))) {
                    throw new IllegalArgumentException("The mapping set of " + name + " was loaded with another key");
                }
            }
            int loaded = 0;
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO mappings (algorithm_cd, output) VALUES (?, ?) ON CONFLICT DO NOTHING")) {
                for (String value : Files.readAllLines(values, StandardCharsets.UTF_8)) {
                    if (!value.isBlank()) {
                        insert.setString(1, name);
                        insert.setString(2, Encryption.encrypt(value, instanceKey));
                        loaded += insert.executeUpdate();
                    }
                }
            }
            return "Loaded " + loaded + " new values into the mapping set of " + name;
        }
    }

    static MaskingType typeOf(MaskingAlgorithm<?> algorithm) {
        for (Class<?> c = algorithm.getClass(); c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == MaskingAlgorithm.class) {
                    return TYPES.get(((ParameterizedType) t).getActualTypeArguments()[0]);
                }
            }
        }
        throw new IllegalArgumentException(algorithm.getClass() + " declares no value type");
    }

    /**
     * Configures, validates and sets up the instance, masks every line of in as one batch, prints
     * one line per input line, and tears the instance down.
     */
    void mask(String nameOrFile, InputStream in, PrintStream out) throws Exception {
        Instance instance = instance(nameOrFile);
        MaskingAlgorithm<Object> algorithm = instance.algorithm;
        MaskingType type = typeOf(algorithm);
        algorithm.setMaskingMode(mode);
        algorithm.validate();
        algorithm.setup(new HostComponentService(this, instance.name, type));

        List<String> lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines()
                .collect(Collectors.toList());
        List<AlgorithmLogicalField> fields = algorithm.listMultiColumnFields();
        String[] results = new String[lines.size()];
        List<Integer> rows = new ArrayList<>();
        Batch batch = new Batch();
        for (int i = 0; i < lines.size(); i++) {
            try {
                batch.values.add(fields == null ? read(lines.get(i), type) : readRow(lines.get(i), fields));
                rows.add(i);
            } catch (RuntimeException e) {
                results[i] = failed(algorithm, "Cannot read '" + lines.get(i) + "' as " + type + ": " + message(e));
            }
        }
        batch.errors = new MaskingException[batch.values.size()];
        algorithm.maskBatch(batch);
        for (int b = 0; b < rows.size(); b++) {
            Object value = batch.values.get(b);
            results[rows.get(b)] = batch.errors[b] != null ? failed(algorithm, message(batch.errors[b]))
                    : fields == null ? write(value) : writeRow((Row) value, fields);
        }
        for (String result : results) {
            out.println(result);
        }
        algorithm.tearDown();
    }

    private static String failed(MaskingAlgorithm<?> algorithm, String message) {
        String fallback = algorithm.getConversionFallbackValue();
        return fallback != null ? fallback : "ERROR: " + message;
    }

    static Object read(String text, MaskingType type) {
        if (type == MaskingType.STRING) {
            return text;
        }
        if (text.isEmpty()) {
            return null;
        }
        switch (type) {
            case LOCAL_DATE_TIME:
                return LocalDateTime.parse(text, DATE_FORMAT);
            case BIG_DECIMAL:
                return new BigDecimal(text);
            case BYTE_BUFFER:
                return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            default:
                return text;
        }
    }

    static String write(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).format(DATE_FORMAT);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return Base64.getEncoder().encodeToString(bytes);
        }
        return value.toString();
    }

    static Row readRow(String line, List<AlgorithmLogicalField> fields) {
        String[] parts = line.split(",", -1);
        if (parts.length != fields.size()) {
            throw new IllegalArgumentException("expected " + fields.size() + " comma-separated fields");
        }
        Row row = new Row();
        for (int i = 0; i < parts.length; i++) {
            row.fields.put(fields.get(i).getName(), new Field(read(parts[i], fields.get(i).getType())));
        }
        return row;
    }

    static String writeRow(Row row, List<AlgorithmLogicalField> fields) {
        return fields.stream().map(f -> write(row.fields.get(f.getName()).value)).collect(Collectors.joining(","));
    }

    /** The values handed to maskBatch, and the errors the algorithm sets on them. */
    static class Batch implements MaskingBatch<Object> {
        final List<Object> values = new ArrayList<>();
        MaskingException[] errors;

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public Object getValue(int index) {
            return values.get(index);
        }

        @Override
        public void setValue(int index, Object value) {
            values.set(index, value);
        }

        @Override
        public void setError(int index, MaskingException error) {
            errors[index] = error;
        }
    }

    /** One row of a multi-column algorithm. */
    static class Row implements GenericDataRow {
        final Map<String, Field> fields = new LinkedHashMap<>();

        @Override
        public GenericData get(String fieldName) {
            return fields.get(fieldName);
        }
    }

    static class Field implements GenericData {
        Object value;

        Field(Object value) {
            this.value = value;
        }

        @Override
        public LocalDateTime getLocalDateTimeValue() {
            return (LocalDateTime) value;
        }

        @Override
        public void setValue(Object value) {
            this.value = value;
        }
    }
}
