/*
 * Drives the level editor through the headless emulator, entering from Edit and asserting on the
 * editor's fields, its record store and its painted pixels. The class holds the editor and its
 * canvas in static fields, so each test starts from whatever the one before left: the level
 * renamed in g is the one z plays. Because of this, the tests depend on NAME_ASCENDING order.
 * Helpers press keys and wait for the event thread, fetch the editor's private commands by
 * reflection, and print every level as text so a save and reload can be compared whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The level editor, from Edit on "Select mode", one job a test, in the order a user goes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {
    static Remix remix;
    static MyCanvas canvas;

    /**
     * Runs once; it waits until the editor canvas is showing and loading has finished, so the
     * first test sees a loaded level.
     */
    @BeforeClass
    public static void openEditor() throws Exception {
        remix = Emulator.start().mRemix;
        Emulator.select(remix.mEdit);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.display.getCurrent() == remix.mCanvas && !remix.bLoading; } });
        canvas = remix.mCanvas;
    }

    /**
     * The commands are private fields of Remix, so they are read by reflection and the tests fire
     * the editor's own Command objects.
     */
    static Command command(String name) throws Exception {
        Field field = Remix.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Command)field.get(remix);
    }

    static MyLevel level() {
        return remix.pLeague[remix.iCurLeague].pLevels[remix.iCurLvl];
    }

    static void press(int keyCode) throws Exception {
        Emulator.key(keyCode, true);
        Emulator.key(keyCode, false);
        // the event thread runs keys in order: once this one is through, so is the press
        final int[] done = {0};
        Emulator.display.callSerially(new Runnable() { public void run() { done[0] = 1; } });
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return done[0] == 1; } });
    }

    /**
     * Gives one line per level: the name, then every vertex as x,y. Start and finish are left out,
     * so equal strings mean names and track points match across all three leagues.
     */
    static String leagues() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < remix.pLeague[i].nLvl; j++) {
                MyLevel l = remix.pLeague[i].pLevels[j];
                s.append(l.Name + ":");
                for (int k = 0; k < l.nPoints; k++)
                    s.append(" " + l.pPoints[k].x + "," + l.pPoints[k].y);
                s.append("\n");
            }
        return s.toString();
    }

    @Test
    public void a_editShowsFirstLevelFromPackagedFileAndStoresIt() throws Exception {
        assertEquals("Warm up", level().Name);
        assertEquals(0, remix.iCurLeague);
        assertEquals(0, remix.iCurLvl);
        boolean track = false;
        // The mask drops the alpha byte, so any pixel in the track green counts.
        for (int pixel : Emulator.paint(canvas))
            track |= (pixel & 0xffffff) == 0x32c832;
        assertTrue(track);
        // Opening Edit must already have stored the levels as one record.
        RecordStore store = RecordStore.openRecordStore("levels1.mrg", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void b_keysPanZoomAndChangeLevel() throws Exception {
        int cX = canvas.cX;
        press(-3); // LEFT pans 10 px in vertex mode
        assertEquals(cX + 10, canvas.cX);
        press(Canvas.KEY_STAR);
        // Two presses of 7 bring the zoom from 90 back to 100.
        assertEquals(90, canvas.Zoom);
        press(Canvas.KEY_NUM7);
        press(Canvas.KEY_NUM7);
        assertEquals(100, canvas.Zoom);
        press(Canvas.KEY_NUM3);
        press(Canvas.KEY_NUM3);
        assertEquals("Small hills", level().Name);
        press(Canvas.KEY_NUM1);
        assertEquals("Warm up", level().Name);
    }

    /**
     * Puts vertex k under the centre cross and waits for the editor to select it.
     */
    static void centre(final int k) throws Exception {
        // Screen x is cX plus level x, and screen y is cY minus level y because y points up. A
        // vertex at (120, 0) on a 240 by 320 canvas gives cX = 0 and cY = 160.
        canvas.cX = canvas.w / 2 - level().pPoints[k].x;
        canvas.cY = canvas.h / 2 + level().pPoints[k].y;
        // The editor picks the vertex under the cross by itself, so the test waits for vSel
        // instead of reading it at once.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return canvas.vSel == k; } });
    }

    @Test
    public void c_keysSelectMoveInsertAndDeleteVertex() throws Exception {
        centre(3);
        press(Canvas.KEY_NUM6);
        // A key step is 5 units, so vertex 3 moves from the packaged file's x of 120 to 125.
        assertEquals(125, level().pPoints[3].x);
        centre(3);
        press(Canvas.KEY_NUM8);
        assertEquals(-5, level().pPoints[3].y);
        centre(3);
        press(Canvas.KEY_NUM5);
        // Key 5 inserts a point after the selected vertex, taking the count from 32 to 33.
        assertEquals(33, level().nPoints);
        assertEquals(142, level().pPoints[4].x);
        assertEquals(-2, level().pPoints[4].y);
        // Key 0 deletes vertex 3, which is still selected, so the inserted point moves down to
        // index 3.
        press(Canvas.KEY_NUM0);
        assertEquals(32, level().nPoints);
        assertEquals(142, level().pPoints[3].x);
    }

    @Test
    public void d_saveRewritesStoreAndLoadsSameLevels() throws Exception {
        level().pPoints[5].y = -300; // a step the byte deltas can't hold
        String edited = leagues();
        // The save is checked by reading the store back and comparing the whole text.
        Emulator.command(command("CMD_SAVE"), canvas);
        remix.LoadFile(false);
        assertEquals(edited, leagues());
    }

    @Test
    public void e_loadOriginalReadsPackagedFileAndKeepsStore() throws Exception {
        // Load original reads the packaged file, so point 3 is back at 120 and point 5 at 0. The
        // reload below still gives -300, which shows the store was not overwritten.
        Emulator.command(command("CMD_LOADORIGINAL"), canvas);
        assertEquals(120, level().pPoints[3].x);
        assertEquals(0, level().pPoints[5].y);
        remix.LoadFile(false);
        assertEquals(-300, level().pPoints[5].y);
    }

    @Test
    public void f_keysCycleModeAndMoveStartAndFinish() throws Exception {
        int x0 = level().x0;
        int y0 = level().y0;
        int endX = level().EndX;
        // Each # moves to the next mode. Here 6 and 2 move the start 5 right and 5 up, 4 moves the
        // finish 5 left, and the third # comes back to vertex mode.
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_NUM4);
        press(Canvas.KEY_POUND);
        assertEquals(x0 + 5, level().x0);
        assertEquals(y0 + 5, level().y0);
        assertEquals(endX - 5, level().EndX);
        assertEquals(MyCanvas.MODE_VERTEX, canvas.Mode);
    }

    @Test
    public void g_levelNameWithOk() throws Exception {
        Emulator.command(command("CMD_LEVELNAME"), canvas);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.display.getCurrent() == remix.fLevelName; } });
        remix.NameField.setString("Hill top");
        Emulator.select(remix.NameOK);
        assertEquals("Hill top", level().Name);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.display.getCurrent() == canvas; } });
    }

    @Test
    public void h_createFlatLevelWithOk() throws Exception {
        Emulator.command(command("CMD_CREATELEVEL"), canvas);
        int nPoints = level().nPoints;
        // An empty count and a count of 0 must both leave the level as it was.
        remix.LevelPoints.setString("");
        Emulator.select(remix.LevelOK);
        remix.LevelPoints.setString("0");
        Emulator.select(remix.LevelOK);
        assertEquals(nPoints, level().nPoints);
        // Four points 200 apart run from -400 to 200.
        remix.LevelPoints.setString("4");
        remix.PointsDist.setString("200");
        Emulator.select(remix.LevelOK);
        assertEquals(4, level().nPoints);
        assertEquals(-400, level().pPoints[0].x);
        assertEquals(200, level().pPoints[3].x);
        assertEquals(-380, level().x0);
        assertEquals(15, level().y0);
        assertEquals(380, level().EndX);
    }

    @Test
    public void i_saveRoundTripsDeltasOutsideAByte() throws Exception {
        // steps of 200 and of -1 were written as bytes that read back wrong
        level().pPoints[2].x = level().pPoints[1].x - 1;
        // The point 1 to 2 step is now -1, and the point 2 to 3 step is 401.
        String edited = leagues();
        Emulator.command(command("CMD_SAVE"), canvas);
        remix.LoadFile(false);
        assertEquals(edited, leagues());
        // the start and finish keep the file's 8-unit steps
        assertEquals(-384, level().x0);
        assertEquals(-201, level().pPoints[2].x);
        assertEquals(200, level().pPoints[3].x);
    }

    @Test
    public void j_goToLevelBeginning() throws Exception {
        Emulator.command(command("CMD_GOTOSTART"), canvas);
        // The start point lands under the centre cross, by the same formula centre() uses.
        assertEquals(canvas.w / 2 - level().x0, canvas.cX);
        assertEquals(canvas.h / 2 + level().y0, canvas.cY);
    }

    @Test
    public void k_nextLeagueWraps() throws Exception {
        // From league 0 the command shows Bumps; three presses wrap back through all three leagues
        // to league 0.
        Emulator.command(command("CMD_NEXTLEAGUE"), canvas);
        assertEquals("Bumps", level().Name);
        Emulator.command(command("CMD_NEXTLEAGUE"), canvas);
        Emulator.command(command("CMD_NEXTLEAGUE"), canvas);
        assertEquals(0, remix.iCurLeague);
    }

    @Test
    public void l_minimizeAndRestoreKeepsTheOneEditor() throws Exception {
        Thread editor = remix.mThread;
        MIDletAccess access = MIDletBridge.getMIDletAccess(Emulator.micro);
        // A pause followed by a start must keep the running editor thread and not start a second
        // one.
        access.pauseApp();
        access.startApp();
        assertSame(editor, remix.mThread);
    }

    @Test
    public void z_playLeavesEditorForGameOnEditedLevel() throws Exception {
        final Micro micro = Emulator.micro;
        Emulator.command(command("CMD_PLAYLEVEL"), canvas);
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return Emulator.display.getCurrent() == micro.gameCanvas; } });
        // The game only writes this line once it is ready, and the name must be the one set in g.
        Emulator.waitFor(new Emulator.Condition() { public boolean holds() { return micro.initialized && "League 1: Hill top".equals(micro.gameCanvas.sMessage); } });
        // The game plays the very level object the editor changed, not a new copy.
        assertSame(remix.pLeague[0].pLevels[0], micro.gameState.mLevel);
    }
}
