import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyInputTest {

    @Test
    public void aTapAfterTheTickPolledOutlastsTheTickEndClearingLastKey() {
        KeyInput.poll();
        KeyInput.press(-7);
        KeyInput.release(-7);
        // the end of the same tick, outside the game
        KeyInput.lastKey = 0;
        assertEquals(17, KeyInput.poll());
        assertEquals(0, KeyInput.poll());
    }
}
