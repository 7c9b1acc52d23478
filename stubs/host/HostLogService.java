// Stand-in for the masking engine (the engine can't be had): its log, one line a message on standard error.
package host;

import com.delphix.masking.api.provider.LogService;

import java.io.PrintStream;
import java.text.MessageFormat;

public class HostLogService implements LogService {
    private final PrintStream err;

    public HostLogService(PrintStream err) {
        this.err = err;
    }

    @Override
    public void info(String message, Object... args) {
        err.println("INFO: " + (args.length == 0 ? message : MessageFormat.format(message, args)));
    }

    @Override
    public void warn(String... message) {
        err.println("WARN: " + String.join(" ", message));
    }

    @Override
    public void error(String... message) {
        err.println("ERROR: " + String.join(" ", message));
    }
}
