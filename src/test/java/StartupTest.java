import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void titleMenuScreens() {
        GameHost.startToTitle();
        // sound settings: right raises the volume by 20
        GameHost.press(GameHost.RIGHT, 2);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(4, 5000);
        int volume = MusicPlayer.volume;
        GameHost.press(GameHost.RIGHT);
        assertEquals(Math.min(100, volume + 20), MusicPlayer.volume);
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 2);

        // help, paged (each screen starts the menu again at its first item)
        GameHost.press(GameHost.RIGHT, 3);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(5, 5000);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameCanvas.frameCounter);
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 2);

        // the "more games" list, left and right through its entries, and back
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitMode(115, 5000);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameCanvas.frameCounter);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitMode(2, 5000);
    }
}
