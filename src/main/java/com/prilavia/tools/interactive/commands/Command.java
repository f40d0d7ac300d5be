package com.prilavia.tools.interactive.commands;

/**
 * A command of an interactive tool, run by one of its keywords.
 */
public abstract class Command {

    /**
     * @param args
     *            The words typed after the keyword
     */
    public abstract void run(String[] args) throws Exception;

    /**
     * Prints the command's syntax and what it does.
     */
    public abstract void help();

    public abstract String[] keywords();
}
