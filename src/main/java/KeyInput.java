/**
 * Key state shared by the canvases. Handlers ask for key indices, not key codes: 1 to 10 are the
 * digit keys 0 to 9, 11 up, 12 down, 13 left, 14 right, 15 fire, 16 the left soft key and 17 the
 * right soft key. Any other key, such as * or #, is index 18, which no handler asks for, so it
 * still counts as a press on screens that wait for any key.
 *
 * A press stays readable until the timer tick that saw it ends and the key is up, or until it is
 * cleared, so a quick tap between two ticks is still seen and a lane key still reads as pressed in
 * the tick's hit check after the handler released it.
 */
public final class KeyInput
{
    /** Index of the latest press, 0 once consumed. */
    public static int lastKey;

    private static int pressed;
    private static int down;
    private static int seen;
    private static int latest;

    private KeyInput()
    {
    }

    /** Takes a key code of the device, or a key index as poll gives it. */
    private static int index(int keyCode)
    {
        if (keyCode >= 1 && keyCode <= 17)
        {
            return keyCode;
        }
        if (keyCode >= '0' && keyCode <= '9')
        {
            return keyCode - '0' + 1;
        }
        if (keyCode >= -7 && keyCode <= -1)
        {
            return 10 - keyCode;
        }
        return 18;
    }

    public static synchronized void press(int keyCode)
    {
        int i = index(keyCode);
        pressed |= 1 << i;
        down |= 1 << i;
        seen &= ~(1 << i);
        latest = i;
    }

    public static synchronized void release(int keyCode)
    {
        down &= ~(1 << index(keyCode));
    }

    /**
     * Starts a tick: drops the presses an earlier tick saw whose keys are up, and gives the index
     * of the latest press still standing, or 0.
     */
    public static synchronized int poll()
    {
        int gone = seen & ~down;
        pressed &= ~gone;
        if ((pressed & ~seen & (1 << latest)) != 0)
        {
            // the latest press, which no tick has seen yet
            lastKey = latest;
        }
        else if ((gone & (1 << lastKey)) != 0)
        {
            lastKey = 0;
        }
        seen = pressed;
        return lastKey;
    }

    public static boolean isPressed(int index)
    {
        return (pressed & (1 << index)) != 0;
    }

    public static void clear(int index)
    {
        pressed &= ~(1 << index);
    }
}
