/*
 * Drives GameState with no canvas on hand-built levels and checks the state codes that Update
 * returns. flat builds a MyLevel and resets the state with InitLevel(true). stepUntil then calls
 * Update until one of two wanted codes comes back. JUnit makes a new instance per test, so each
 * test starts from a fresh state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game state's rules that the Play job rests on, stepped as Micro steps it.
 */
public class GameStateTest {
    /**
     * Built with a null argument, as the level sweep in PlayTest does.
     */
    GameState state = new GameState(null);

    /**
     * A flat track from -600 to 560, the start at (x0, y0) and the finish at EndX.
     */
    void flat(int x0, int y0, int endX) {
        MyLevel level = new MyLevel();
        level.nPoints = 30;
        // Thirty points at x = -600, -560, ..., 560 (-600 + 40*29); only x is set on each point.
        level.pPoints = new POINT2[30];
        for (int k = 0; k < 30; k++) {
            level.pPoints[k] = new POINT2();
            level.pPoints[k].x = -600 + 40 * k;
        }
        level.x0 = x0;
        level.y0 = y0;
        level.EndX = endX;
        // InitLevel reads mLevel, so the level must be assigned before it is called.
        state.mLevel = level;
        state.InitLevel(true);
    }

    /**
     * Steps until one of the states comes, at most n steps; returns it, or -1.
     */
    int stepUntil(int n, int a, int b) {
        // Passing -1 for both codes, as the snow test does, runs all n steps unless Update itself
        // returns -1.
        for (int k = 0; k < n; k++) {
            int s = state.Update();
            if (s == a || s == b)
                return s;
        }
        return -1;
    }

    @Test
    public void frontWheelOnTrackIs4AndLeaningBackLiftsItThenTheHeadCrashes() {
        // The start is the track's second point, x = -560. State 4 comes within 50 steps, and
        // leaning back with bBack gives 0 with isFlying false. Still leaning, it ends in 5.
        flat(-560, 16, 560);
        assertEquals(4, stepUntil(50, 4, 5));
        state.bBack = true;
        assertEquals(0, stepUntil(200, 0, 5));
        assertFalse(state.isFlying);
        assertEquals(5, stepUntil(300, 5, 3));
    }

    @Test
    public void fallBelowTheTrackIs3UntilInitLevel() {
        // x0 = -700 lies left of the first point at -600, so the ride gets 3. It keeps getting 3
        // on later calls until InitLevel restarts it at -560.
        flat(-700, 16, 560);
        assertEquals(3, stepUntil(100, 3, 5));
        assertTrue(state.isFlying);
        assertEquals(3, state.Update());
        state.mLevel.x0 = -560;
        state.InitLevel(true);
        assertEquals(4, stepUntil(50, 4, 3));
    }

    @Test
    public void finishIs1WithFrontWheelUp2WithItDownOncePerRide() {
        // EndX -540 is only 20 past the start, so the first Update already finishes. y0 100 gives
        // 1 and y0 10 gives 2.
        flat(-560, 100, -540);
        assertEquals(1, state.Update());
        state.mLevel.y0 = 10;
        state.InitLevel(true);
        assertEquals(2, state.Update());
        // Once a ride has finished, 100 more steps report neither 1 nor 2.
        assertEquals(-1, stepUntil(100, 1, 2));
    }

    @Test
    public void throttleDrivesLessFarInSnow() {
        float[] travelled = new float[2];
        for (int weather = 0; weather < 2; weather++) {
            // Each pass rebuilds the level before SetWeather, with weather 0 and then 1.
            flat(-560, 16, 560);
            state.SetWeather(weather);
            state.bThrottle = true;
            stepUntil(100, -1, -1);
            state.CopyForDrawing();
            // CopyForDrawing fills dX, and dX[0] minus the start at -560 is the distance covered
            // in 100 steps.
            travelled[weather] = state.dX[0] + 560;
        }
        assertTrue(travelled[0] > 100);
        // Snow must cover under 80% of the dry distance: for 150 dry, under 120.
        assertTrue(travelled[1] < travelled[0] * 0.8f);
    }

    @Test
    public void noLevelYetDoesNothing() {
        // mLevel is never set, so InitLevel and Update run with no level, and Update returns 0.
        state.InitLevel(true);
        assertEquals(0, state.Update());
    }
}
