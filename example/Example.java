// Example caller: logs through SLF4J into the JsonLayout that example/logback.xml configures.

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Example {
    private static final Logger LOG = LoggerFactory.getLogger(Example.class);

    public static void main(String[] args) {
        // The request id sits in the MDC only around this info event; clearing it right after
        // keeps it off the error event logged below.
        MDC.put("request_id", "42");
        LOG.info("Started {} with {} arguments", "example", args.length);
        MDC.clear();

        try {
            readConfig();
        } catch (RuntimeException e) {
            // With the exception as the last argument and no placeholder left for it, SLF4J
            // attaches it to the event as its throwable instead of formatting it into the message.
            LOG.error("Could not read the configuration", e);
        }
    }

    private static void readConfig() {
        // The failure has both a cause and a suppressed exception, so all three exceptions are
        // nested inside the one thrown.
        var failure = new UncheckedIOException("config unreadable", new IOException("disk gone"));
        failure.addSuppressed(new IllegalStateException("close failed"));
        throw failure;
    }
}
