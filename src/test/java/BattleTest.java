import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() {
        GameHost.newGame();
    }

    static void dump(String tag) {
        StringBuilder b = new StringBuilder(tag + " mode=" + GameCanvas.mode3 + " state=" + BattleScene.state + " sub=" + BattleScene.subPhase + " result=" + BattleScene.result + " money=" + GameCanvas2.money);
        if (BattleScene.fighters != null) {
            for (Fighter f : BattleScene.fighters) b.append(" F[k" + f.kind + " hp" + f.health + "/" + f.maxHealth + " dmg" + f.damage + " pw" + f.power + " mana" + f.mana + "/" + f.stamina + " rank" + f.rank + " t" + f.timer + "/" + f.baseValue + " x" + f.posX + " act" + f.action + " dr" + f.dodgeRate + "]");
            for (Fighter f : BattleScene.enemies) b.append(" E[k" + f.kind + " hp" + f.health + "/" + f.maxHealth + " dmg" + f.damage + " pw" + f.power + " t" + f.timer + " sf" + f.speedFactor + " x" + f.posX + " act" + f.action + "]");
        }
        System.out.println(b);
    }

    @Test
    public void a_explore() {
        dump("field");
        GameHost.press(GameHost.RIGHT, 4);
        System.out.println("player x " + GameCanvas2.npcs[0].posX + " party " + java.util.Arrays.toString(GameCanvas2.party));
        for (int i = 0; i < 20 && (GameCanvas.mode3 == 7 || GameCanvas.mode3 == 11); i++) {
            GameHost.press(GameHost.OK);
            dump("talk");
        }
        for (int i = 0; i < 200; i++) {
            GameHost.frames(2);
            if (i % 5 == 0) dump("t" + i);
            if (GameCanvas.mode3 == 19 && BattleScene.state == 1) break;
        }
        for (int i = 0; i < 100 && GameCanvas.mode3 == 19 && BattleScene.state == 1; i++) {
            GameHost.press(GameHost.OK);
            dump("fight");
        }
        for (int i = 0; i < 300 && GameCanvas.mode3 != 7; i++) {
            if (BattleScene.state == 11) GameHost.press(GameHost.OK); else GameHost.frames(2);
            if (i % 3 == 0) dump("end");
        }
    }
}
