/*
 * Turns each Logback event into a single line of JSON, for line-oriented log collectors. Setter
 * values are read on every call to doLayout, and nothing is written until the layout is started.
 * doLayout collects the MDC values and fixed fields into a TreeMap, so keys come out sorted. When
 * the event carries a throwable, one recursive formatter renders it as text in the chosen detail
 * level and stores it under stack_trace. A second, always-short copy can be stored under
 * stack_trace_short.
 */
package net.elvevik.tiny.server.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.LayoutBase;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

public class JsonLayout extends LayoutBase<ILoggingEvent> {
    private enum Format {
        FULL,
        NORMAL,
        SHORT,
    }

    private final ObjectMapper            mapper;
    /**
     * Kept sorted so that lower() can find the nearest entry that may be a prefix of a frame's id.
     */
    private final TreeSet<String>         stackTraceFilter;
    private       boolean                 includeMdc;
    private       Format                  stackTraceFormat;
    private       boolean                 stackTraceIncludeShort;
    private       ZoneId                  zoneId;

    public JsonLayout() {
        this.mapper = new ObjectMapper();
        this.stackTraceFilter = new TreeSet<>();
        this.includeMdc = true;
        this.stackTraceFormat = Format.NORMAL;
        this.stackTraceIncludeShort = false;
        this.zoneId = ZoneId.systemDefault();
    }

    /**
     * Any value ZoneId.of rejects, including null, falls back to UTC rather than the system
     * default set in the constructor.
     */
    public void setZoneId(String zoneId) {
        try {
            this.zoneId = ZoneId.of(zoneId);
        } catch (Exception e) {
            this.zoneId = ZoneId.of("UTC");
        }
    }

    public void setStackTraceIncludeShort(String bool) {
        this.stackTraceIncludeShort = Boolean.parseBoolean(bool);
    }

    public void setIncludeMdc(String bool) {
        this.includeMdc = Boolean.parseBoolean(bool);
    }

    /**
     * Because default falls through into the normal case, any unrecognised word selects NORMAL.
     * Input is stripped and lower-cased first, so " Full " selects FULL; format must not be null.
     */
    public void setStackTraceFormat(String format) {
        switch (format.strip().toLowerCase(Locale.US)) {
            case "full":
                this.stackTraceFormat = Format.FULL;
                break;
            default:
            case "normal":
                this.stackTraceFormat = Format.NORMAL;
                break;
            case "short":
                this.stackTraceFormat = Format.SHORT;
                break;
        }
    }

    /**
     * Replaces the whole filter set. Entries are split on commas with any surrounding whitespace,
     * so "a.B , c.D" yields the two entries "a.B" and "c.D".
     */
    public void setStackTraceFilter(String filter) {
        stackTraceFilter.clear();
        for (var f : filter.split("\\s*,\\s*")) {
            stackTraceFilter.add(f.strip());
        }
    }

    @Override
    public String doLayout(ILoggingEvent event) {
        if (!isStarted()) {
            return "";
        }

        // A null instant falls back to the millisecond timestamp, so the timestamp field can still
        // be filled.
        var timestamp = Optional.ofNullable(event.getInstant())
                                .orElseGet(() -> Instant.ofEpochMilli(event.getTimeStamp()));

        var entry = new TreeMap<String, Object>();
        if (includeMdc) {
            entry.putAll(event.getMDCPropertyMap());
        }
        // The fixed fields are put after the MDC values, so an MDC key such as "message" is
        // overwritten rather than shown.
        entry.put("@timestamp", formatTimestamp(timestamp));
        entry.put("message", event.getFormattedMessage());
        entry.put("level", event.getLevel().levelStr);
        entry.put("level_value", event.getLevel().levelInt);
        entry.put("logger_name", event.getLoggerName());
        entry.put("thread_name", event.getThreadName());


        if (event.getThrowableProxy() != null) {
            entry.put("stack_trace", formatStackTrace(event.getThrowableProxy()));
            // The extra short copy is skipped when the main trace is already SHORT, since it would
            // be identical.
            if (stackTraceIncludeShort && stackTraceFormat != Format.SHORT) {
                entry.put("stack_trace_short", formatStackTraceShort(event.getThrowableProxy()));
            }
        }

        try {
            // The trailing newline ends each event's line. A serialisation failure drops the event
            // by returning an empty string.
            return mapper.writeValueAsString(entry) + "\n";
        } catch (IOException e) {
            return "";
        }
    }

    public String getContentType() {
        return "application/json";
    }

    /**
     * Renders milliseconds and the zone's offset in the form +HH:MM, which shows +00:00 rather
     * than Z for UTC.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private String formatTimestamp(Instant instant) {
        return TIMESTAMP_FORMATTER.format(instant.atZone(zoneId));
    }

    private String formatStackTrace(IThrowableProxy throwableProxy) {
        var builder = new StringBuilder();
        formatStackTrace(stackTraceFormat, "", throwableProxy, builder);
        return builder.toString();
    }

    private String formatStackTraceShort(IThrowableProxy throwableProxy) {
        var builder = new StringBuilder();
        formatStackTrace(Format.SHORT, "", throwableProxy, builder);
        return builder.toString();
    }

    /**
     * The first frame of each trace is always kept. A later frame is skipped when its
     * "class.method" id is a filter entry, or starts with the greatest entry below it. For
     * example, with entry "org.foo", the id "org.foo.Bar.run" sorts just above it and starts with
     * it, so it is skipped.
     */
    private boolean skipStackTraceElement(int index, StackTraceElement element) {
        if (index == 0) {
            return false;
        }
        var id = element.getClassName() + "." + element.getMethodName();
        if (stackTraceFilter.contains(id)) {
            return true;
        }

        var lower = stackTraceFilter.lower(id);
        return lower != null && id.startsWith(lower);
    }

    private void formatStackTrace(
            Format stackTraceFormat, String prefix, IThrowableProxy throwable, StringBuilder builder) {
        // Recursing before appending prints the deepest cause first, and each enclosing throwable
        // follows under "Wrapped by: ".
        if (throwable.getCause() != null) {
            formatStackTrace(stackTraceFormat, prefix, throwable.getCause(), builder);
            builder.append(prefix).append("Wrapped by: ");
        }
        builder.append(throwable.getClassName())
               .append(": ").append(throwable.getMessage())
               .append("\n");

        var trace = throwable.getStackTraceElementProxyArray();
        if (trace.length > 0) {
            int skippedElements = 0;
            final int printNumElements;
            if (stackTraceFormat != Format.SHORT) {
                // Frames shared with the enclosing trace are left out but always at least one is
                // kept. For example, 10 frames with 7 common prints 3; SHORT prints only the top
                // frame.
                printNumElements = Math.max(1, trace.length - throwable.getCommonFrames());
            } else {
                printNumElements = 1;
            }

            for (int i = 0; i < printNumElements; ++i) {
                var element = trace[i].getStackTraceElement();
                if (skipStackTraceElement(i, element)) {
                    ++skippedElements;
                    continue;
                }
                // A run of filtered frames is collapsed into a single count line just before the
                // next printed frame.
                if (skippedElements > 0) {
                    builder.append(prefix)
                           .append("\t[")
                           .append(skippedElements)
                           .append(" skipped]\n");
                    skippedElements = 0;
                }
                builder.append(prefix).append("\tat ");

                // Only FULL adds the module prefix, as name@version/ or name/ when the version is
                // absent.
                if (stackTraceFormat == Format.FULL) {
                    if (element.getModuleName() != null) {
                        builder.append(element.getModuleName());
                        if (element.getModuleVersion() != null) {
                            builder.append("@").append(element.getModuleVersion());
                        }
                        builder.append("/");
                    }
                }

                builder.append(element.getClassName())
                       .append(".")
                       .append(element.getMethodName())
                       .append("(");

                if (element.isNativeMethod()) {
                    builder.append("Native Method");
                } else {
                    builder.append(element.getFileName())
                           .append(":").append(element.getLineNumber());
                }

                builder.append(")\n");
            }

            // Flushes a skipped run that reaches the end of the printed frames, where no later
            // frame could report it.
            if (skippedElements > 0) {
                builder.append(prefix)
                       .append("\t[")
                       .append(skippedElements)
                       .append(" skipped]\n");
            }

            if (stackTraceFormat != Format.SHORT && throwable.getCommonFrames() > 0) {
                builder.append(prefix)
                       .append("... ")
                       .append(throwable.getCommonFrames())
                       .append(" common frames omitted\n");
            }
        }

        // Each suppressed throwable is formatted recursively with one more tab of prefix, so
        // nesting depth shows as indentation.
        for (var suppressed : throwable.getSuppressed()) {
            builder.append(prefix)
                   .append("\t")
                   .append("Suppressed: ");
            formatStackTrace(stackTraceFormat, prefix + "\t", suppressed, builder);
        }
    }
}
