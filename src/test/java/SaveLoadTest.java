/*
 * Saves a game through the party menu's system entry, changes the live state, then loads it back.
 * An empty slot must leave the state alone, and the saved slot must restore money, scene, player
 * position and bag. The helpers from PartyMenuTest open the system menu, so the screen must be
 * back on the field (mode 7) before each call.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
    /** Field, left soft key, the party menu's last entry: the system menu. */
    private static void systemMenu() {
        PartyMenuTest.openPartyMenu();
        PartyMenuTest.enter(6, 3);
    }

    @Test
    public void savedGameComesBackAndAnEmptySlotLoadsNothing() {
        GameHost.newGame();
        GameHost.press(GameHost.UP, 3);
        GameHost.press(GameHost.OK);
        GameHost.answer();
        MapActor player = GameCanvas2.npcs[0];
        assertEquals(208, player.posY);

        systemMenu();
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(12, 5000);
        GameHost.press(GameHost.OK);
        GameHost.frames(20);
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);

        GameHost.press(GameHost.DOWN, 2);
        // Walking down two tiles and setting money to 999 make the live game differ from the save,
        // so the load's effect shows in the asserts.
        GameCanvas2.money = 999;
        systemMenu();
        GameHost.press(GameHost.DOWN, 2);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(27, 5000);

        // slot 1 is empty: nothing is loaded
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.frames(10);
        assertEquals(27, GameCanvas.screenMode);
        assertEquals(999, GameCanvas2.money);

        // The next slot holds the save: loading returns to the field with money 200, two pills and
        // the player back at (224, 208).
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(7, 20000);
        assertEquals(200, GameCanvas2.money);
        assertEquals(65, GameCanvas2.currentScene);
        assertEquals(224, GameCanvas2.npcs[0].posX);
        assertEquals(208, GameCanvas2.npcs[0].posY);
        assertEquals(2, ShopTest.inBag(0));
    }
}
