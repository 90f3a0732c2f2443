/**
 * Stand-in for the phone portal's "more games" service, an outside ad service that can't be had.
 * It only lets the title menu's item and the "more games" list run: exit ends the game, and open
 * asks the phone to show the entry's page, which this host has none for.
 */
public class PortalHandler {
    public void exit() {
        GameMIDlet.exitApp();
    }

    public void open(int entry) {
    }
}
