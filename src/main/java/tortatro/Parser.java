/*
 * Shared between the socket's reading thread and Main: the message in hand and an arrival flag.
 */
package tortatro;

/**
 * What the server's reading thread hands to Main: the message being handled, and whether one is
 * still arriving.
 */
public final class Parser {
    protected static Message current;
    protected static boolean parsing;
}
