package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs the runner as its command line does, on the given standard input.
 */
public final class Run {
    public final int status;
    public final List<String> out;
    public final String err;

    private Run(int status, String out, String err) {
        this.status = status;
        this.out = out.lines().collect(Collectors.toList());
        this.err = err;
    }

    /** mask INSTANCE ARGS..., with the lines as standard input. */
    public static Run mask(List<String> lines, String instance, String... args) {
        String[] all = new String[args.length + 2];
        all[0] = "mask";
        all[1] = instance;
        System.arraycopy(args, 0, all, 2, args.length);
        return run(lines.isEmpty() ? "" : String.join("\n", lines) + "\n", all);
    }

    public static Run run(String in, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int status = Runner.run(args, new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8));
        return new Run(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** The message the instance configured by the JSON fails with, before any value is masked. */
    public static String error(String json, String... args) {
        Run run = mask(List.of(), json(json), args);
        if (run.status == 0) {
            throw new AssertionError("Accepted " + json);
        }
        return run.err;
    }

    /** A file holding the JSON configuration of an instance; single quotes stand for double quotes. */
    public static String json(String json) {
        return file(json.replace('\'', '"'));
    }

    public static String file(String content) {
        try {
            Path path = Files.createTempFile("masking", ".txt");
            path.toFile().deleteOnExit();
            Files.writeString(path, content);
            return path.toString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
