package com.prilavia.tools.interactive.commands;

/**
 * A command of an interactive tool, run by one of its keywords.
 */
public abstract class Command {

    /** args: the words typed after the keyword */
    public abstract void run(String[] args) throws Exception;

    public abstract void help();

    /**
     * The words that select this command; the first is shown in usage.
     */
    public abstract String[] keywords();
}
