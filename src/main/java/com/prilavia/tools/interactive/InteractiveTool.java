/*
 * Runs a line-driven command shell on standard input and output. registerAnnotatedCommands is
 * called first: it creates the annotated inner classes of an owner and maps each of their keywords
 * to the instance. run then prints a banner and loops, reading a line, handling "quit" and "help"
 * itself and passing any other first word to its command.
 */
package com.prilavia.tools.interactive;

import com.prilavia.ci.ManifestProductInfo;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;
import com.prilavia.tools.interactive.commands.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * A shell that reads commands from standard input, one a line: the first word picks the command by
 * keyword, the rest are its arguments. "help" lists the commands, "quit" or the end of input ends
 * it.
 */
public final class InteractiveTool {

    private final String name;
    private final ManifestProductInfo productInfo;
    /**
     * Sorted by keyword. A command with several keywords appears under each one, and a later
     * registration of the same keyword replaces the earlier one.
     */
    private final TreeMap<String, Command> commands = new TreeMap<String, Command>();
    private final Set<Command> hidden = new LinkedHashSet<Command>();

    public InteractiveTool(String name, Properties props, ManifestProductInfo productInfo) {
        // props is unused: every caller passes null.
        this.name = name;
        this.productInfo = productInfo;
    }

    /**
     * Registers by its keywords each inner class of owner annotated as a command, created with owner
     * as its outer instance.
     */
    public final void registerAnnotatedCommands(Object owner) throws ReflectiveOperationException {
        for (Class<?> c : owner.getClass().getDeclaredClasses()) {
            AnnotatedCommand.Command annotation = c.getAnnotation(AnnotatedCommand.Command.class);
            if (annotation != null && Command.class.isAssignableFrom(c)) {
                // An inner class's constructor takes its outer instance as its parameter, hence
                // owner's class as the parameter type.
                Constructor<?> constructor = c.getDeclaredConstructor(owner.getClass());
                constructor.setAccessible(true);
                Command command = (Command) constructor.newInstance(owner);
                for (String keyword : command.keywords()) {
                    commands.put(keyword, command);
                }
                if (annotation.hidden()) {
                    hidden.add(command);
                }
            }
        }
    }

    public final void run() throws IOException {
        System.out.println(name + " (" + productInfo + ")");
        System.out.println("Type 'help' for the commands, 'quit' to exit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            // End of input is treated as "quit". A blank line trims to "", which splits into one
            // empty word.
            String[] words = line == null ? new String[] { "quit" } : line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                break;
            }
            if (words[0].equals("help")) {
                // The set drops repeats of a command listed under several keywords, so each
                // command prints its help once, in the order of its alphabetically first keyword.
                for (Command command : new LinkedHashSet<Command>(commands.values())) {
                    if (!hidden.contains(command)) {
                        command.help();
                    }
                }
                continue;
            }
            Command command = commands.get(words[0]);
            // An empty first word, from a blank line, is ignored without a message.
            if (command == null && !words[0].isEmpty()) {
                System.err.println("Unknown command '" + words[0] + "'. Type 'help' for the commands.");
            }
            else if (command != null) {
                try {
                    command.run(Arrays.copyOfRange(words, 1, words.length));
                }
                catch (Exception e) {
                    // A failing command only prints its message, so the loop goes on.
                    System.err.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
                }
            }
        }
    }
}
