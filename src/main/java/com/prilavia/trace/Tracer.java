package com.prilavia.trace;

import com.prilavia.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named tracer whose level is read from the "&lt;name&gt;.trace" setting (severe, warning, info,
 * config or debug; info by default). Messages within the level go to standard output.
 */
public final class Tracer {

    public enum Level {
        /**
         * log passes a message when its val is at most the tracer's, so the order of val matters.
         */
        SEVERE(0), WARNING(1), INFO(2), CONFIG(3), DEBUG(4);

        /** Rises with verbosity */
        public final int val;

        Level(int val) {
            this.val = val;
        }
    }

    private final String name;
    private final Level level;

    /** Whether debug messages are traced, kept as a field for hot paths */
    public final boolean debug;

    private Tracer(String name, Level level) {
        this.name = name;
        this.level = level;
        // True only at DEBUG.
        this.debug = level.val >= Level.DEBUG.val;
    }

    /** The level is read from Config now */
    public static Tracer get(String name) {
        // Read once here, so a later setting change never reaches an existing Tracer.
        String value = Config.getValue(name + ".trace", "info");
        Level level = Level.INFO;
        // Matching ignores case and surrounding spaces; an unknown value keeps INFO.
        for (Level candidate : Level.values()) {
            if (candidate.name().equalsIgnoreCase(value.trim())) {
                level = candidate;
            }
        }
        return new Tracer(name, level);
    }

    public final Level getLevel() {
        return level;
    }

    public final void log(String msg, Level level) {
        if (level.val <= this.level.val) {
            // A new SimpleDateFormat per message, as one instance is not safe to share between
            // threads.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            System.out.println("[" + time + " " + name + " " + level + "] " + msg);
        }
    }
}
