/*
 * Starts the MIDlet once in the emulator, opens Play, and walks through the game as a user would:
 * splash, first level, riding, crash, finish, fall, menu and exit. The tests run in name order, a_
 * to i_, and share the static micro, so each one begins where the one before left the game.
 * Removing or reordering a test changes what the next one finds. The helpers poll game fields or
 * the current screen through Emulator.waitFor, send keys and commands, and count colours in
 * painted frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game, from Play on "Select mode", one job a test, in the order a user goes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set once in play. Every test reads its gameCanvas, gameState, controller and score while the
     * game runs.
     */
    static Micro micro;

    @BeforeClass
    public static void play() throws Exception {
        micro = Emulator.start();
        // Selecting mPlay opens the game canvas the way the "Select mode" screen would.
        Emulator.select(micro.mRemix.mPlay);
    }

    static void waitForMessage(final String prefix) throws Exception {
        // The null check covers the time before any message has been set.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.gameCanvas.sMessage != null && micro.gameCanvas.sMessage.startsWith(prefix); } });
    }

    static int count(int[] pixels, int rgb) {
        int n = 0;
        // The mask drops the alpha byte, so an opaque 0xff000000 counts as black 0x000000.
        for (int pixel : pixels)
            if ((pixel & 0xffffff) == rgb)
                n++;
        return n;
    }

    static List menu() throws Exception {
        // CMD_MENU switches the display to a List. The test waits for that screen rather than
        // assuming the switch has already happened.
        Emulator.command(micro.gameCanvas.CMD_MENU, micro.gameCanvas);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.display.getCurrent() instanceof List; } });
        return (List)Emulator.display.getCurrent();
    }

    static void pick(List list, int index) {
        // Selecting a row only marks it; the SELECT_COMMAND sent to the list's listener makes it
        // act on that choice.
        list.setSelectedIndex(index, true);
        Emulator.command(List.SELECT_COMMAND, list);
    }

    @Test
    public void a_playShowsSplashThenLevelName() throws Exception {
        // iInit 1 and 2 are the two splash frames. The first is mostly white with some black, the
        // second mostly black with some white. After them the level name shows, with more than 100
        // pixels each of track green 0x32c832 and of black bike.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.gameCanvas != null && micro.gameCanvas.iInit == 1; } });
        int[] splash = Emulator.paint(micro.gameCanvas);
        assertTrue(count(splash, 0x000000) > 0 && count(splash, 0xffffff) > count(splash, 0x000000));
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.gameCanvas.iInit == 2; } });
        splash = Emulator.paint(micro.gameCanvas);
        assertTrue(count(splash, 0xffffff) > 0 && count(splash, 0x000000) > count(splash, 0xffffff));
        waitForMessage("League 1: Warm up");
        int[] game = Emulator.paint(micro.gameCanvas);
        assertTrue(count(game, 0x32c832) > 100); // the track
        assertTrue(count(game, 0x000000) > 100); // the bike and its rider
    }

    @Test
    public void b_everyPackagedLevelRidesToTheFinishOnThrottle() {
        // Rides a separate GameState over every packaged level in both weathers on throttle alone.
        // Each must reach 1 or 2 within 1500 steps, and the failure message is the level's name.
        for (int weather = 0; weather < 2; weather++)
            for (int league = 0; league < 3; league++)
                for (int n = 0; n < micro.mRemix.pLeague[league].nLvl; n++) {
                    GameState state = new GameState(null);
                    state.mLevel = micro.mRemix.pLeague[league].pLevels[n];
                    state.InitLevel(true);
                    state.SetWeather(weather);
                    state.bThrottle = true;
                    int s = 0;
                    for (int k = 0; k < 1500 && s != 1 && s != 2; k++)
                        s = state.Update();
                    assertTrue(state.mLevel.Name, s == 1 || s == 2);
                }
    }

    @Test
    public void c_keysRideAndWheelieCountsClockAndScore() throws Exception {
        // KEY_NUM2 throttles until the bike is 50 past its start. Holding LEFT to lean back then
        // has to raise the score to 200 and set startTime.
        final float x = micro.gameState.dX[0];
        Emulator.key(Canvas.KEY_NUM2, true);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.gameState.dX[0] > x + 50; } });
        Emulator.key(Canvas.KEY_NUM2, false);
        Emulator.key(-3, true); // LEFT leans back
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.score >= 200; } });
        assertTrue(micro.startTime != 0);
        Emulator.key(-3, false);
        // After release, either the score drops back to 0 or the head hits and "Ouch!" shows; c_
        // does not tell which.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.score == 0 || "Ouch!".equals(micro.gameCanvas.sMessage); } });
    }

    @Test
    public void d_headOnTrackShowsOuchAndRestarts() throws Exception {
        // Holding KEY_NUM4 puts the head on the track. After "Ouch!" the level restarts, and the
        // bike is back within 1 of x0.
        Emulator.key(Canvas.KEY_NUM4, true);
        waitForMessage("Ouch!");
        Emulator.key(Canvas.KEY_NUM4, false);
        waitForMessage("League 1: Warm up");
        assertEquals(micro.gameState.mLevel.x0, micro.gameState.dX[0], 1);
    }

    @Test
    public void e_finishShowsMessageKeepsBestAndStartsNextLevel() throws Exception {
        final int endX = micro.gameState.mLevel.EndX;
        Emulator.key(Canvas.KEY_NUM2, true);
        // Throttles until dX[1] is within 90 of EndX, then holds KEY_NUM4 so the bike crosses the
        // line in a wheelie. That finish stores a best in pMax[0][0] and moves on to "Small
        // hills".
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.gameState.dX[1] > endX - 90; } });
        Emulator.key(Canvas.KEY_NUM4, true); // a wheelie over the line
        waitForMessage("Great wheelie!");
        Emulator.key(Canvas.KEY_NUM2, false);
        Emulator.key(Canvas.KEY_NUM4, false);
        waitForMessage("League 1: Small hills");
        assertTrue(micro.controller.pMax[0][0] > 0);
    }

    @Test
    public void f_fallOffTrackShowsMyBikeAndRestartsAfter3s() throws Exception {
        MyLevel level = micro.gameState.mLevel;
        int x0 = level.x0;
        // x0 set 100 left of the first track point makes the restart after "Ouch!" begin off the
        // track, so the bike falls and "My bike!" shows. x0 is put back before the next restart,
        // which must come about 3 s after the fall; 2800 ms leaves slack for the polling.
        level.x0 = level.pPoints[0].x - 100; // the start moved off the track, as the editor can
        Emulator.key(Canvas.KEY_NUM4, true);
        waitForMessage("Ouch!");
        Emulator.key(Canvas.KEY_NUM4, false);
        waitForMessage("My bike!");
        long fell = System.currentTimeMillis();
        level.x0 = x0;
        waitForMessage("League 1: Small hills");
        assertTrue(System.currentTimeMillis() - fell > 2800);
    }

    @Test
    public void g_menuPickedLevelWithSnowRestartsThere() throws Exception {
        List list = menu();
        // The snow thread is stopped while the menu is shown.
        assertNull(micro.gameCanvas.mSnowThread);
        assertTrue(list.getString(1).startsWith("League 1: Warm up "));
        // Row 1 is "Warm up", and its best from e_ must not be 0.
        assertFalse(list.getString(1).endsWith(" 0"));
        // The second-to-last row toggles the weather and then reads "Weather: Snow". Row 4 is
        // League 2's second level, "Valley".
        pick(list, list.size() - 2);
        assertEquals("Weather: Snow", list.getString(list.size() - 2));
        pick(list, 4);
        waitForMessage("League 2: Valley");
        assertSame(micro.mRemix.pLeague[1].pLevels[1], micro.gameState.mLevel);
        assertSame(micro.gameCanvas, Emulator.display.getCurrent());
        assertEquals(1, micro.gameState.GetWeather());
        final int y = micro.gameCanvas.pFlakeY[0];
        // A change in the first flake's y shows that the snow thread is running again.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.gameCanvas.pFlakeY[0] != y; } });
    }

    @Test
    public void h_menuPlayGoesBack() throws Exception {
        // Row 0 goes back to the canvas. Since snow is still on, the snow thread restarts.
        pick(menu(), 0);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.display.getCurrent() == micro.gameCanvas && micro.gameCanvas.mSnowThread != null; } });
    }

    @Test
    public void i_menuExitEndsMidlet() throws Exception {
        List list = menu();
        // The last row exits: another MIDlet becomes current, the mRemix thread ends and
        // Micro.running turns false.
        pick(list, list.size() - 1);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != micro && !micro.mRemix.mThread.isAlive(); } });
        assertFalse(Micro.running);
    }
}
