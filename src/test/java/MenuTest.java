import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main canvas: start-up, menu keys, pause menu, options, About, exit. */
public class MenuTest {

    @Test
    public void startsAtTheMainMenuAndKeysMoveTheCursor() throws Exception {
        Phone.reset();
        Phone phone = Phone.start();
        assertEquals(0, phone.getInt("game.menu.menuType"));
        System.out.println("ACTIVE " + phone.get("game.textBox.active") + " " + phone.get("game.textBox.message"));Thread.sleep(2000);System.out.println("ACTIVE " + phone.get("game.textBox.active"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("game.menu.selected"));
        phone.stop();
    }
}
