/*
 * Dispatches the message in Parser.current by its first token; the later tokens carry its data,
 * and unknown names are ignored. A role list fills GameState.roleNames and replaces
 * MainCanvas.lineAddresses and levels. It then switches the canvas to the role menu and gives that
 * menu the line names with their raw level strings. reset clears the parsed levels and the shared
 * parser state.
 */
package tortatro;

/**
 * Handles each message from the server ('='-separated tokens, the first naming it): the role list
 * opens the role menu, "enter" starts the game and "alert" shows the server's text.
 */
public final class Main {
    // One level per server line, in the order of the role menu's line list.
    protected static int[] levels;

    protected static final void reset() {
        levels = null;
        Parser.current = null;
        Parser.parsing = false;
    }

    protected final void process() {
        Message message = Parser.current;
        String name = message.getToken(0);
        if (name.equals("roles")) {
            // roles=<three role names>=<line names>=<line addresses>=<line levels>, lists split by '|'
            GameState.roleNames = MainCanvas.splitString(message.getToken(1), '|');
            // setLength(0) drops the previous list, so the new addresses replace it instead of
            // extending it.
            MainCanvas.lineAddresses.setLength(0);
            MainCanvas.lineAddresses.append(message.getToken(3));
            String[] hints = MainCanvas.splitString(message.getToken(4), '|');
            // levels follows hints one for one, so a line's index in the menu is also its index
            // here. A hint that is not a whole number after trimming makes parseInt throw.
            levels = new int[hints.length];
            for (int i = 0; i < hints.length; i++) {
                levels[i] = Integer.parseInt(hints[i].trim());
            }
            MainCanvas.menuMode = 2;
            MainCanvas.showServerMenu();
            GameState.menu.setOptions(MainCanvas.splitString(message.getToken(2), '|'), hints);
        } else if (name.equals("enter")) {
            MainCanvas.setState((byte) 3);
        } else if (name.equals("alert")) {
            GameMidlet.showAlert(message.getToken(1), 3000);
            // A request that ends in an alert before any role list leaves the waiting screen.
            if (MainCanvas.state == 4) {
                MainCanvas.setState((byte) 2);
            }
        }
    }
}
