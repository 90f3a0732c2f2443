/*
 * Buys, buys at a reduced price, is refused a purchase and sells, each through its shop's screens,
 * and draws a shop with an empty list. The tests run in name order on one new game, so each starts
 * from the money and bag the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    @BeforeClass
    public static void start() {
        GameHost.newGame();
    }

    /** How many of item id the bag holds. */
    static int inBag(int id) {
        for (int i = 0; i < GameCanvas2.bagSlots.length; i++) {
            if (GameCanvas2.bagSlots[i][0] > 0 && GameCanvas2.bagSlots[i][1] == 1 && GameCanvas2.bagSlots[i][2] == id) {
                return GameCanvas2.bagSlots[i][0];
            }
        }
        return 0;
    }

    @Test
    public void a_buyAtTheShopkeeperWithTheEldersGift() {
        GameHost.press(GameHost.UP, 3);
        GameHost.press(GameHost.OK);
        GameHost.answer();
        assertEquals(200, GameCanvas2.money);
        assertEquals(2, inBag(0));
        GameHost.press(GameHost.DOWN, 2);
        GameHost.press(GameHost.LEFT, 4);
        GameHost.pressUntil(GameHost.OK, 11);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(38, 5000);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(39, 5000);
        GameHost.press(GameHost.OK);
        GameHost.frames(10);
        assertEquals(150, GameCanvas2.money);
        assertEquals(3, inBag(0));
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);
    }

    @Test
    public void b_priceFollowsThePercentage() {
        GameHost.toScene(98);
        GameHost.pressUntil(GameHost.OK, 38);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(39, 5000);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.OK);
        GameHost.frames(10);
        // 2 at half of 50
        assertEquals(150 + 100 - 50, GameCanvas2.money);
        assertEquals(5, inBag(0));
    }

    @Test
    public void c_buyingIsRefusedWhenMoneyIsShort() {
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 38);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(39, 5000);
        // 9 at half of 120
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.frames(10);
        assertEquals(200, GameCanvas2.money);
        assertEquals(0, inBag(1));
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);
    }

    @Test
    public void d_sellingPaysAThirdAndRemovesTheStack() {
        GameHost.toScene(99);
        GameHost.waitMode(43, 5000);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(44, 5000);
        GameHost.press(GameHost.OK);
        GameHost.frames(10);
        // Five pills at 50 make 250, and a third by integer division is 83, so money ends at 283.
        assertEquals(200 + 50 * 5 / 3, GameCanvas2.money);
        assertEquals(0, inBag(0));
    }

    @Test
    public void e_aShopWithNothingToSellIsDrawn() {
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);
        // Any error logged while the shop screen draws is collected, and the assert fails if the
        // shop panel's drawing shows up in that log.
        String log = GameHost.errorsWhile(() -> {
            // as a buyItem line with an empty list opens the shop
            GameCanvas.instance.setList(new byte[0]);
            GameCanvas.setMode((byte) 38);
            GameHost.frames(10);
        });
        assertFalse(log, log.contains("drawShopPanel"));
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);
    }
}
