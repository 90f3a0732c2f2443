import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayTest {
    @Test
    public void laterGamePurchaseFailsAndGrantsNothing() {
        GameHost.newGame();
        int money = GameCanvas2.money;
        GameHost.toScene(88);
        GameHost.waitMode(58, 10000);
        // 确定: the message can't be sent, so the purchase is cancelled the way fee type 10 says
        GameHost.frames(10);
        GameHost.press(GameHost.SOFT_LEFT);
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas2.currentScene == 67 && GameCanvas.screenMode == 7) && System.currentTimeMillis() < end) {
            GameHost.frames(2);
        }
        assertEquals(67, GameCanvas2.currentScene);
        assertEquals(7, GameCanvas.screenMode);
        assertEquals(1, PayMenu.smsCounts[5]);
        assertEquals(money, GameCanvas2.money);
    }
}
