import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as MicroEmulator starts it, headless, and presses what a user presses through
 * the emulator's own dispatch. Micro keeps static state, so one start a JVM.
 */
class Emulator {
    static Micro micro;
    static Display display;
    static DisplayAccess access;

    interface Condition {
        boolean holds();
    }

    static Micro start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "Micro"});
        micro = (Micro)MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(micro);
        access = MIDletBridge.getMIDletAccess(micro).getDisplayAccess();
        waitFor(new Condition() { public boolean holds() { return micro.mRemix.fEdit != null && display.getCurrent() == micro.mRemix.fEdit; } });
        return micro;
    }

    /**
     * Presses a button: its default command, as the emulator's Item.select() fires it.
     */
    static void select(Item item) throws Exception {
        Method select = Item.class.getDeclaredMethod("select");
        select.setAccessible(true);
        select.invoke(item);
    }

    static void command(Command c, Displayable d) {
        access.commandAction(c, d);
    }

    static void key(int keyCode, boolean pressed) {
        if (pressed)
            access.keyPressed(keyCode);
        else
            access.keyReleased(keyCode);
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Paints the canvas into an image of its size and returns its pixels.
     */
    static int[] paint(Canvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
