import org.junit.After;

/** A test class whose tests start the game in a Phone; the phone is stopped after each test. */
public abstract class GameTestBase {

    Phone phone;

    @After
    public void stop() {
        // A test that ended the MIDlet itself sets phone to null.
        if (phone != null) {
            phone.stop();
        }
    }
}
