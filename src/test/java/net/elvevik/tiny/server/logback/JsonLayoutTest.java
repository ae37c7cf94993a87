/*
 * Tests JsonLayout end to end by building a fresh Logback context per call from inline XML,
 * logging one event through a file appender and parsing the single written line as JSON. The log
 * helper takes the layout's property elements as raw XML, plus MDC entries and an optional
 * throwable. Each test varies only those inputs and then checks the key order, the timestamp zone,
 * MDC handling, the start rule and the text of stack_trace and stack_trace_short.
 */
package net.elvevik.tiny.server.logback;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.util.LogbackMDCAdapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JsonLayoutTest {
    @TempDir
    Path dir;

    // Configures Logback from an XML that puts the layout, with these properties, into a file
    // appender's encoder; logs one event and returns its JSON line.
    private JsonNode log(String properties, Map<String, String> mdc, Throwable thrown)
            throws Exception {
        // The directory is fresh for each test and the appender does not append, so the file holds
        // only this call's event.
        var file = dir.resolve("log.json");
        var xml = "<configuration>"
                + "<appender name='FILE' class='ch.qos.logback.core.FileAppender'>"
                + "<file>" + file + "</file><append>false</append>"
                + "<encoder class='ch.qos.logback.core.encoder.LayoutWrappingEncoder'>"
                + "<layout class='net.elvevik.tiny.server.logback.JsonLayout'>" + properties
                + "</layout></encoder></appender>"
                + "<root level='INFO'><appender-ref ref='FILE'/></root></configuration>";
        var context = new LoggerContext();
        // The MDC entries below are put through this adapter, so it must be set before logging.
        context.setMDCAdapter(new LogbackMDCAdapter());
        var configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        mdc.forEach(context.getMDCAdapter()::put);
        // A trailing Throwable argument is the event's exception; null is only an unused argument.
        context.getLogger("test.logger").info("hello {}", "world", thrown);
        // Stopping the context stops the appender, so the line is written out before the file is
        // read.
        context.stop();

        var out = Files.readString(file);
        // The only newline must be the final character, which means the layout emits exactly one
        // line per event.
        assertEquals(out.length() - 1, out.indexOf('\n'), out);
        return new ObjectMapper().readTree(out);
    }

    private static String trace(JsonNode json) {
        return json.get("stack_trace").asText();
    }

    @Test
    void writesEventAsOneJsonLineWithSortedKeys() throws Exception {
        // The +05:30 offset checked below belongs to Asia/Kolkata, so the timestamp must be
        // rendered in the configured zone.
        var json = log("<zoneId>Asia/Kolkata</zoneId>", Map.of("request_id", "42"), null);

        var keys = new ArrayList<String>();
        json.fieldNames().forEachRemaining(keys::add);
        // Keys come out alphabetically, with the MDC key request_id placed among the fixed fields;
        // with no throwable there is no stack_trace key.
        assertEquals(List.of("@timestamp", "level", "level_value", "logger_name", "message",
                             "request_id", "thread_name"), keys);
        var timestamp = json.get("@timestamp").asText();
        assertTrue(timestamp.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\+05:30"),
                   timestamp);
        assertEquals("hello world", json.get("message").asText());
        assertEquals("INFO", json.get("level").asText());
        // 20000 is Logback's integer value for INFO.
        assertEquals(20000, json.get("level_value").asInt());
        assertEquals("test.logger", json.get("logger_name").asText());
        assertEquals(Thread.currentThread().getName(), json.get("thread_name").asText());
        assertEquals("42", json.get("request_id").asText());
    }

    @Test
    void rendersRootCauseFirstThenWrapperAndSuppressed() throws Exception {
        var root = new IllegalStateException("root");
        var thrown = new RuntimeException("outer", root);
        thrown.addSuppressed(new IOException("closing"));
        var json = log("<stackTraceIncludeShort>true</stackTraceIncludeShort>", Map.of(), thrown);

        // Both exceptions and the suppressed one are created in this method, so each section's top
        // frame starts with here.
        var here = "at " + getClass().getName() + ".rendersRootCauseFirstThenWrapperAndSuppressed(";
        var depth = thrown.getStackTrace().length;
        var lines = trace(json).split("\n");
        assertEquals("java.lang.IllegalStateException: root", lines[0]);
        assertTrue(lines[1].startsWith("\t" + here), lines[1]);
        // root and thrown share all frames except their top one, whose line numbers differ; with
        // depth N the root section shows one frame and then "... N-1 common frames omitted".
        assertEquals("... " + (depth - 1) + " common frames omitted", lines[2]);
        assertEquals("Wrapped by: java.lang.RuntimeException: outer", lines[3]);
        assertTrue(lines[4].startsWith("\t" + here), lines[4]);
        assertEquals("\tSuppressed: java.io.IOException: closing", lines[4 + depth]);
        assertTrue(lines[5 + depth].startsWith("\t\t" + here), lines[5 + depth]);
        assertEquals("\t... " + (depth - 1) + " common frames omitted", lines[6 + depth]);
        assertEquals(7 + depth, lines.length);

        // Short form keeps only each section's top frame. Line numbers are stripped because the
        // three exceptions come from different lines.
        var frame = here + "JsonLayoutTest.java)\n";
        assertEquals("java.lang.IllegalStateException: root\n\t" + frame
                     + "Wrapped by: java.lang.RuntimeException: outer\n\t" + frame
                     + "\tSuppressed: java.io.IOException: closing\n\t\t" + frame,
                     json.get("stack_trace_short").asText().replaceAll(":\\d+\\)", ")"));
    }

    @Test
    void filterSkipsMatchingFramesButNeverTheTop() throws Exception {
        var thrown = new RuntimeException("boom");
        // A null file with line -2 is how StackTraceElement marks a native method, rendered as
        // "Native Method".
        thrown.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("a.Top", "run", "Top.java", 1),
            new StackTraceElement("a.Skip", "one", "Skip.java", 2),
            new StackTraceElement("a.Skip", "two", "Skip.java", 3),
            new StackTraceElement("a.Keep", "me", null, -2),
            new StackTraceElement("a.Keep", "exact", "Keep.java", 5),
        });
        // Entries are trimmed and match either a class or class.method. a.Top.run matches the top
        // frame, yet the top stays. Both a.Skip frames collapse into "[2 skipped]", and
        // a.Keep.exact skips only the last frame.
        var json = log("<stackTraceFilter> a.Skip ,a.Top.run, a.Keep.exact</stackTraceFilter>",
                       Map.of(), thrown);

        assertEquals("java.lang.RuntimeException: boom\n"
                     + "\tat a.Top.run(Top.java:1)\n"
                     + "\t[2 skipped]\n"
                     + "\tat a.Keep.me(Native Method)\n"
                     + "\t[1 skipped]\n", trace(json));
    }

    @Test
    void formatsFullNormalShortAndUnknown() throws Exception {
        var thrown = new IllegalStateException("boom");
        var normal = trace(log("", Map.of(), thrown));
        // JUnit calls the test through java.base's reflection frames, which carry a module.
        var full = trace(log("<stackTraceFormat>FULL</stackTraceFormat>", Map.of(), thrown));
        assertFalse(normal.contains("java.base@"), normal);
        assertTrue(full.contains("\tat java.base@"), full);
        // FULL prefixes frames that have a module with it up to a slash; removing that prefix
        // gives back the default rendering.
        assertEquals(normal, full.replaceAll("\tat [^/(\n]+/", "\tat "));
        // An unrecognised format name falls back to the default rendering.
        assertEquals(normal, trace(log("<stackTraceFormat>sideways</stackTraceFormat>",
                                       Map.of(), thrown)));

        var json = log("<stackTraceFormat>Short</stackTraceFormat>"
                       + "<stackTraceIncludeShort>true</stackTraceIncludeShort>", Map.of(), thrown);
        // Cutting just after the first ")\n" leaves the header and top frame; the mixed-case Short
        // is accepted, and it suppresses stack_trace_short.
        assertEquals(normal.substring(0, normal.indexOf(")\n") + 2), trace(json));
        assertFalse(json.has("stack_trace_short"));
    }

    @Test
    void appliesZoneMdcAndStartRules() throws Exception {
        // An unknown zone falls back to +00:00, and an MDC key named level does not replace the
        // event's own level.
        var json = log("<zoneId>Nowhere/Else</zoneId>", Map.of("level", "mdc", "user", "ann"), null);
        assertTrue(json.get("@timestamp").asText().endsWith("+00:00"));
        assertEquals("INFO", json.get("level").asText());
        assertEquals("ann", json.get("user").asText());

        assertFalse(log("<includeMdc>false</includeMdc>", Map.of("user", "ann"), null).has("user"));

        var logger = new LoggerContext().getLogger("test.logger");
        // A layout that was never started returns an empty string instead of a JSON line.
        var event = new LoggingEvent(null, logger, Level.INFO, "hello", null, null);
        assertEquals("", new JsonLayout().doLayout(event));
    }
}
