/*
 * Binds the words typed after a command's keyword to annotated fields by reflection and then runs
 * the command. args collects the annotated fields of the subclass chain, ordered by position with
 * the remaining-args field last. run assigns each field from that list and calls execute only if
 * every required value is present, while usage and help print the same list.
 */
package com.prilavia.tools.interactive.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A command whose keywords, help and arguments are declared by annotations: the class carries
 * Command, and its String (or String[]) fields Argument or RemainingArgs. run fills the fields from
 * the words typed and calls execute.
 */
public abstract class AnnotatedCommand extends com.prilavia.tools.interactive.commands.Command {

    /**
     * Inside this class the simple name Command means this annotation, which is why the base class
     * in the extends clause is written with its full package name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Command {
        String[] keywords();

        boolean hidden() default false;

        String description();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Argument {
        /** From 1 */
        int position();

        String name();

        boolean required();

        String description();
    }

    /**
     * The words after the positional arguments; a String field gets them joined by spaces.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RemainingArgs {
        String name();

        boolean required();

        String description();
    }

    /**
     * Where a command prints.
     */
    public static final class Console {

        private Console() {
        }

        public final void info(String msg) {
            System.out.println(msg);
        }

        public final void error(String msg) {
            System.err.println(msg);
        }
    }

    private final static Console console = new Console();

    protected final Console console() {
        return console;
    }

    /**
     * Runs the command once its fields are filled.
     */
    public abstract void execute() throws Exception;

    /**
     * An annotated field: position is 0 for the remaining args, which come last.
     */
    private static final class Arg {
        final Field field;
        final int position;
        final String name;
        final boolean required;
        final String description;

        /**
         * If a field carries both annotations, Argument wins; a remaining-args name gets a
         * trailing "...", which run strips again for its error message.
         */
        Arg(Field field, Argument a, RemainingArgs r) {
            this.field = field;
            this.position = a != null ? a.position() : 0;
            this.name = a != null ? a.name() : r.name() + "...";
            this.required = a != null ? a.required() : r.required();
            this.description = a != null ? a.description() : r.description();
        }
    }

    private final List<Arg> args() {
        List<Arg> args = new ArrayList<Arg>();
        // Walks from the concrete class up to, but not including, this class, so annotated fields
        // declared in intermediate command classes count too.
        for (Class<?> c = getClass(); c != AnnotatedCommand.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Argument.class) || field.isAnnotationPresent(RemainingArgs.class)) {
                    // run assigns the fields with Field.set, which fails on private fields unless
                    // access is granted first.
                    field.setAccessible(true);
                    args.add(new Arg(field, field.getAnnotation(Argument.class), field.getAnnotation(RemainingArgs.class)));
                }
            }
        }
        // Position 0 sorts as Integer.MAX_VALUE so the remaining-args field comes last; List.sort
        // is stable, so fields with equal positions keep the order they were found in.
        args.sort((a, b) -> Integer.compare(a.position == 0 ? Integer.MAX_VALUE : a.position, b.position == 0 ? Integer.MAX_VALUE : b.position));
        return args;
    }

    /**
     * For keywords {"get"} with a required position-1 field key and an optional remaining field
     * rest, this gives "get <key> [rest...]".
     */
    private final String usage() {
        StringBuilder sb = new StringBuilder(keywords()[0]);
        for (Arg arg : args()) {
            sb.append(arg.required ? " <" + arg.name + ">" : " [" + arg.name + "]");
        }
        return sb.toString();
    }

    @Override
    public void run(String[] words) throws Exception {
        // positional ends as the highest position seen, which is where the remaining words start
        // because that field is handled last. With words {"k", "b", "c"}, a position-1 field gets
        // "k" and a String remaining field gets "b c".
        int positional = 0;
        for (Arg arg : args()) {
            Object value = null;
            if (arg.position != 0) {
                positional = Math.max(positional, arg.position);
                value = arg.position <= words.length ? words[arg.position - 1] : null;
            }
            else if (words.length > positional) {
                String[] remaining = Arrays.copyOfRange(words, positional, words.length);
                value = arg.field.getType() == String[].class ? remaining : String.join(" ", remaining);
            }
            arg.field.set(this, value);
            // The field is already null when this fires; returning skips execute and leaves the
            // fields after it as they were.
            if (value == null && arg.required) {
                console().error("Missing required argument '" + arg.name.replace("...", "") + "'. Usage: " + usage());
                return;
            }
        }
        execute();
    }

    @Override
    public void help() {
        System.out.println(usage());
        System.out.println("  " + getClass().getAnnotation(Command.class).description());
        for (Arg arg : args()) {
            System.out.println("    " + arg.name + ": " + arg.description);
        }
    }

    @Override
    public String[] keywords() {
        return getClass().getAnnotation(Command.class).keywords();
    }
}
