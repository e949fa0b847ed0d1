/**
 * Game state: a motorbike on the track of the level that the controller hands over. The rear
 * wheel (point 0), the front wheel (1) and the rider's head (2) are held at fixed distances from
 * each other; the wheels can't pass through the track's segments and roll along them. Level
 * units, y up, as the editor draws them.
 */
public class GameState {
    static final float DT = 0.015f; // seconds a step
    static final float GRAVITY = 400f;
    static final float WHEEL_R = 10f;
    static final float HEAD_R = 6f;
    static final float THROTTLE = 360f;
    static final float MAX_SPEED = 260f;
    static final float BRAKE = 500f;
    static final float LEAN = 600f;
    /**
     * Points at rest relative to the rear wheel, and how easily each one moves (head lightest).
     */
    static final float[] REST_X = {0f, 40f, 14f};
    static final float[] REST_Y = {0f, 0f, 34f};
    static final float[] INV_MASS = {1f, 1f, 2f};

    public MyLevel mLevel; // handed over by the controller
    public boolean isFlying = false;
    /**
     * Controls, set by the canvas while their keys are held.
     */
    public boolean bThrottle = false;
    public boolean bBrake = false;
    public boolean bBack = false;
    public boolean bForward = false;
    public int iTestMode = 0;
    int iWeather = 0;

    float[] x = new float[3];
    float[] y = new float[3];
    float[] vx = new float[3];
    float[] vy = new float[3];
    float[] oldX = new float[3];
    float[] oldY = new float[3];
    boolean[] bTouch = new boolean[2];
    /**
     * Each wheel's contact tangent, pointing the way the bike faces.
     */
    float[] tx = new float[2];
    float[] ty = new float[2];
    float[] fTurn = new float[2];
    boolean bFinished = false;
    boolean bFallen = false;
    int iLowest = 0;

    /**
     * What the canvas draws: copied once a frame by CopyForDrawing.
     */
    public float[] dX = new float[3];
    public float[] dY = new float[3];
    public float[] dTurn = new float[2];

    public GameState(TextHelper textHelper) {
    }

    /**
     * Puts the bike at rest at the level's start and clears the last ride.
     */
    public void InitLevel(boolean bReset) {
        if (mLevel == null)
            return;
        for (int k = 0; k < 3; k++) {
            x[k] = mLevel.x0 + REST_X[k];
            y[k] = mLevel.y0 + REST_Y[k];
            vx[k] = 0;
            vy[k] = 0;
        }
        for (int k = 0; k < 2; k++) {
            bTouch[k] = false;
            fTurn[k] = 0;
        }
        isFlying = false;
        bFinished = false;
        bFallen = false;
        iLowest = mLevel.pPoints[0].y;
        for (int s = 1; s < mLevel.nPoints; s++)
            iLowest = Math.min(iLowest, mLevel.pPoints[s].y);
        CopyForDrawing();
    }

    /**
     * One physics step. Returns 5 when the head touched the track, 3 once the bike has fallen
     * below the track's lowest point, 1 or 2 when it crossed EndX with its front wheel up or on
     * the track, 4 when the front wheel touches the track, else 0.
     */
    public int Update() {
        if (mLevel == null)
            return 0;
        Step();
        isFlying = !bTouch[0] && !bTouch[1];
        if (Touch(2, HEAD_R, false))
            return 5;
        if (bFallen || (y[0] < iLowest && y[1] < iLowest)) {
            bFallen = true;
            return 3;
        }
        if (!bFinished && x[1] >= mLevel.EndX) {
            bFinished = true;
            return bTouch[1] ? 2 : 1;
        }
        if (bTouch[1])
            return 4;
        return 0;
    }

    void Step() {
        float grip = (iWeather == 1) ? 0.6f : 1f;
        float ax = x[1] - x[0];
        float ay = y[1] - y[0];
        float len = (float)Math.sqrt(ax * ax + ay * ay);
        ax /= len;
        ay /= len;
        // Leaning back pushes the front wheel up and the rear wheel down across the bike.
        float lean = ((bBack ? LEAN : 0) - (bForward ? LEAN : 0)) * DT;
        vx[1] -= ay * lean;
        vy[1] += ax * lean;
        vx[0] += ay * lean;
        vy[0] -= ax * lean;
        for (int k = 0; k < 2; k++) {
            if (!bTouch[k])
                continue;
            float speed = tx[k] * vx[k] + ty[k] * vy[k];
            float dv = 0;
            if (bBrake)
                dv = -Math.max(-BRAKE * grip * DT, Math.min(BRAKE * grip * DT, speed));
            else if (k == 0 && bThrottle && speed < MAX_SPEED)
                dv = THROTTLE * grip * DT;
            vx[k] += tx[k] * dv;
            vy[k] += ty[k] * dv;
        }
        for (int k = 0; k < 3; k++) {
            oldX[k] = x[k];
            oldY[k] = y[k];
            vy[k] -= GRAVITY * DT;
            x[k] += vx[k] * DT;
            y[k] += vy[k] * DT;
        }
        bTouch[0] = false;
        bTouch[1] = false;
        for (int n = 0; n < 4; n++) {
            Hold(0, 1);
            Hold(0, 2);
            Hold(1, 2);
            bTouch[0] |= Touch(0, WHEEL_R, true);
            bTouch[1] |= Touch(1, WHEEL_R, true);
        }
        for (int k = 0; k < 3; k++) {
            vx[k] = (x[k] - oldX[k]) / DT;
            vy[k] = (y[k] - oldY[k]) / DT;
        }
        for (int k = 0; k < 2; k++) {
            // The bike faces from the rear wheel to the front one.
            if (tx[k] * (x[1] - x[0]) + ty[k] * (y[1] - y[0]) < 0) {
                tx[k] = -tx[k];
                ty[k] = -ty[k];
            }
            if (bTouch[k])
                fTurn[k] += (tx[k] * vx[k] + ty[k] * vy[k]) * DT / WHEEL_R;
        }
    }

    /**
     * Moves points i and j along the line between them back to their distance at rest.
     */
    void Hold(int i, int j) {
        float dx = x[j] - x[i];
        float dy = y[j] - y[i];
        float d = (float)Math.sqrt(dx * dx + dy * dy);
        float rx = REST_X[j] - REST_X[i];
        float ry = REST_Y[j] - REST_Y[i];
        float c = (d - (float)Math.sqrt(rx * rx + ry * ry)) / (d * (INV_MASS[i] + INV_MASS[j]));
        x[i] += dx * c * INV_MASS[i];
        y[i] += dy * c * INV_MASS[i];
        x[j] -= dx * c * INV_MASS[j];
        y[j] -= dy * c * INV_MASS[j];
    }

    /**
     * Whether point k, as a circle of radius r, touches a segment of the track. With bPush it is
     * pushed out of each such segment and its wheel takes that segment's tangent.
     */
    boolean Touch(int k, float r, boolean bPush) {
        boolean touch = false;
        POINT2[] p = mLevel.pPoints;
        for (int s = 0; s + 1 < mLevel.nPoints; s++) {
            float x1 = p[s].x;
            float y1 = p[s].y;
            float sx = p[s + 1].x - x1;
            float sy = p[s + 1].y - y1;
            if (x[k] < Math.min(x1, x1 + sx) - r || x[k] > Math.max(x1, x1 + sx) + r)
                continue;
            float l2 = sx * sx + sy * sy;
            float u = (l2 == 0) ? 0 : ((x[k] - x1) * sx + (y[k] - y1) * sy) / l2;
            u = Math.max(0, Math.min(1, u));
            float nx = x[k] - x1 - u * sx;
            float ny = y[k] - y1 - u * sy;
            float d = (float)Math.sqrt(nx * nx + ny * ny);
            if (d >= r)
                continue;
            touch = true;
            if (!bPush)
                continue;
            if (d > 0.001f) {
                nx /= d;
                ny /= d;
            } else {
                // on the line itself: out on its left side, up for a segment drawn left to right
                float l = (float)Math.sqrt(l2);
                nx = -sy / l;
                ny = sx / l;
            }
            x[k] += nx * (r - d);
            y[k] += ny * (r - d);
            tx[k] = ny;
            ty[k] = -nx;
        }
        return touch;
    }

    /**
     * Copies what the canvas draws from the simulation, once a frame.
     */
    public void CopyForDrawing() {
        System.arraycopy(x, 0, dX, 0, 3);
        System.arraycopy(y, 0, dY, 0, 3);
        System.arraycopy(fTurn, 0, dTurn, 0, 2);
    }

    public int GetWeather() {
        return iWeather;
    }

    public void SetWeather(int weather) {
        iWeather = weather;
    }

    public void SetTestMode(int mode) {
        iTestMode = mode;
    }
}
