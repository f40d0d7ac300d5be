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
     * @return The annotated fields of this command's class and its superclasses, ordered by position,
     *         the remaining args last
     */
    private final List<Field> annotatedFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = getClass(); c != AnnotatedCommand.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Argument.class) || field.isAnnotationPresent(RemainingArgs.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        fields.sort((a, b) -> Integer.compare(position(a), position(b)));
        return fields;
    }

    private static int position(Field field) {
        Argument argument = field.getAnnotation(Argument.class);
        return argument != null ? argument.position() : Integer.MAX_VALUE;
    }

    private final String usage() {
        StringBuilder sb = new StringBuilder(keywords()[0]);
        for (Field field : annotatedFields()) {
            Argument argument = field.getAnnotation(Argument.class);
            RemainingArgs remaining = field.getAnnotation(RemainingArgs.class);
            String name = argument != null ? argument.name() : remaining.name() + "...";
            boolean required = argument != null ? argument.required() : remaining.required();
            sb.append(required ? " <" + name + ">" : " [" + name + "]");
        }
        return sb.toString();
    }

    @Override
    public void run(String[] args) throws Exception {
        int positional = 0;
        for (Field field : annotatedFields()) {
            Argument argument = field.getAnnotation(Argument.class);
            Object value = null;
            if (argument != null) {
                positional = Math.max(positional, argument.position());
                value = argument.position() <= args.length ? args[argument.position() - 1] : null;
            }
            else if (args.length > positional) {
                String[] remaining = Arrays.copyOfRange(args, positional, args.length);
                value = field.getType() == String[].class ? remaining : String.join(" ", remaining);
            }
            field.set(this, value);
            boolean required = argument != null ? argument.required() : field.getAnnotation(RemainingArgs.class).required();
            if (value == null && required) {
                String name = argument != null ? argument.name() : field.getAnnotation(RemainingArgs.class).name();
                console().error("Missing required argument '" + name + "'. Usage: " + usage());
                return;
            }
        }
        execute();
    }

    @Override
    public void help() {
        Command command = getClass().getAnnotation(Command.class);
        System.out.println(usage());
        System.out.println("  " + command.description());
        for (Field field : annotatedFields()) {
            Argument argument = field.getAnnotation(Argument.class);
            RemainingArgs remaining = field.getAnnotation(RemainingArgs.class);
            System.out.println("    " + (argument != null ? argument.name() + ": " + argument.description() : remaining.name() + ": " + remaining.description()));
        }
    }

    @Override
    public String[] keywords() {
        return getClass().getAnnotation(Command.class).keywords();
    }
}
