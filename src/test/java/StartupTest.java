import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsToTheTitleMenuAndOpensHelp() {
        GameHost.startToTitle();
        GameHost.press(GameHost.RIGHT, 3);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(5, 5000);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitMode(2, 5000);
        assertEquals(2, GameCanvas.mode3);
    }
}
