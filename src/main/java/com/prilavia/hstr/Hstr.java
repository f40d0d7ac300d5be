package com.prilavia.hstr;

/**
 * The syntax of hierarchical string addresses such as "/svc/a": the element separator, the element
 * wildcard that matches any run of characters within an element, and the level wildcard that
 * matches zero or more elements.
 */
public final class Hstr {

    /**
     * Volatile, so a change is seen by every thread; HstrTable reads these on each call, so
     * changing them also changes how stored keys are split.
     */
    private static volatile String elementSeparator = "/";
    private static volatile char elementWildcard = '*';
    private static volatile String levelWildcard = "...";

    private Hstr() {
    }

    public static void setElementSeparator(String separator) {
        elementSeparator = separator;
    }

    public static String getElementSeparator() {
        return elementSeparator;
    }

    public static void setElementWildcard(char wildcard) {
        elementWildcard = wildcard;
    }

    public static char getElementWildcard() {
        return elementWildcard;
    }

    public static void setLevelWildcard(String wildcard) {
        levelWildcard = wildcard;
    }

    public static String getLevelWildcard() {
        return levelWildcard;
    }

    /**
     * @return true IFF the string holds either wildcard
     */
    public static boolean isWildcard(String str) {
        return str.indexOf(elementWildcard) != -1 || str.contains(levelWildcard);
    }
}
