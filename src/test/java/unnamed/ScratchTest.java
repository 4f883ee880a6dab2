package unnamed;

import org.junit.Test;

public class ScratchTest {
    static void show(String what) {
        Object g = Phone.game();
        Object p = Phone.player();
        System.err.println(what + ": screen=" + Phone.screen() + " state=" + Phone.get("GameState", "state")
            + (p == null ? "" : " pos=" + Phone.at(Phone.get(p, "position"), 0) + "," + Phone.at(Phone.get(p, "position"), 1) + " phase=" + Phone.get(p, "phase") + " hp=" + Phone.at(Phone.get(p, "pathData"), 16)));
    }

    @Test
    public void explore() {
        Phone.toMainMenu();
        Phone.keys("58"); // play menu, New game
        Phone.key('5');
        Phone.waitFor(34, 3000);
        Phone.key('5'); // tutorial yes
        long end = System.currentTimeMillis() + 15000;
        while (Phone.screen() != 12 && System.currentTimeMillis() < end) { Phone.sleep(100); }
        show("start");
        for (char k : "6666882222444".toCharArray()) { Phone.hold(k, 400); show("after " + k); }
    }
}
