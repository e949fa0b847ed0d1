import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas: the init splash, then the track, the bike, the wheelie clock, the score, the
 * current message and snow. The view follows the bike and holds it at the translation Micro sets.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable {
    static final int FLAKES = 40;

    Micro mMicro;
    GameState mState;
    GameController mController;
    /**
     * 1 and 2 are the splash phases, 0 the game.
     */
    int iInit = 0;
    int iTx = 0;
    int iTy = 0;
    /**
     * The level point that the view holds at (iTx, iTy).
     */
    float fViewX = 0;
    float fViewY = 0;
    String sMessage = null;
    long lMessageEnd = 0;
    Command CMD_MENU = new Command("Menu", Command.SCREEN, 1);
    int iSnow = 0;
    int[] pFlakeX = new int[FLAKES];
    int[] pFlakeY = new int[FLAKES];
    Random mRandom = new Random();
    /**
     * The thread that moves the flakes; it runs while it is this one.
     */
    Thread mSnowThread = null;

    public GameCanvas(Micro micro) {
        mMicro = micro;
        addCommand(CMD_MENU);
    }

    public void setInitialization(int phase) {
        iInit = phase;
        repaint();
    }

    public void setGameState(GameState state) {
        mState = state;
    }

    public void setController(GameController controller) {
        mController = controller;
    }

    /**
     * Where the view holds the bike: x pixels right of the centre and y pixels down from the top.
     */
    public void setTranslate(int x, int y) {
        iTx = x;
        iTy = y;
    }

    public void ResetView() {
        fViewX = (mState.dX[0] + mState.dX[1]) / 2;
        fViewY = (mState.dY[0] + mState.dY[1]) / 2;
    }

    public void showMessage(String message, int ms) {
        sMessage = message;
        lMessageEnd = System.currentTimeMillis() + ms;
    }

    /**
     * Returns the weather the canvas shows, 1 snow and anything else clear, and scatters the flakes.
     */
    public int getSnowingMode(int weather) {
        iSnow = (weather == 1) ? 1 : 0;
        for (int k = 0; k < FLAKES; k++) {
            pFlakeX[k] = mRandom.nextInt(getWidth());
            pFlakeY[k] = mRandom.nextInt(getHeight());
        }
        return iSnow;
    }

    public void SnowStart() {
        if (iSnow == 1 && mSnowThread == null) {
            mSnowThread = new Thread(this);
            mSnowThread.start();
        }
    }

    public void SnowStop() {
        mSnowThread = null;
    }

    /**
     * Moves the flakes down and repaints while it snows.
     */
    public void run() {
        while (mSnowThread == Thread.currentThread() && iSnow == 1) {
            for (int k = 0; k < FLAKES; k++) {
                pFlakeY[k] += 1 + k % 3;
                if (pFlakeY[k] > getHeight()) {
                    pFlakeY[k] = 0;
                    pFlakeX[k] = mRandom.nextInt(getWidth());
                }
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        SetKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        SetKey(keyCode, false);
    }

    /**
     * Up or 2 is the throttle, down or 8 the brake, left or 4 leans back, right or 6 forward.
     */
    void SetKey(int keyCode, boolean bDown) {
        if (mState == null)
            return;
        int action = getGameAction(keyCode);
        if (action == UP || keyCode == KEY_NUM2)
            mState.bThrottle = bDown;
        else if (action == DOWN || keyCode == KEY_NUM8)
            mState.bBrake = bDown;
        else if (action == LEFT || keyCode == KEY_NUM4)
            mState.bBack = bDown;
        else if (action == RIGHT || keyCode == KEY_NUM6)
            mState.bForward = bDown;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == CMD_MENU)
            mMicro.gameToMenu();
    }

    protected void paint(Graphics g) {
        // Micro.destroyApp takes this monitor before it drops the textures.
        synchronized (this) {
            int w = getWidth();
            int h = getHeight();
            if (iInit != 0) {
                g.setColor(iInit == 1 ? 0xffffff : 0x000000);
                g.fillRect(0, 0, w, h);
                g.setColor(iInit == 1 ? 0x000000 : 0xffffff);
                g.drawRect(10, h / 2 - 5, w - 21, 10);
                g.fillRect(10, h / 2 - 5, (w - 20) * Micro.initStep / Micro.INIT_STEPS, 10);
                return;
            }
            if (mMicro.destroying || mState == null || mState.mLevel == null)
                return;
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            // the view follows the bike a part of the way each frame
            fViewX += ((mState.dX[0] + mState.dX[1]) / 2 - fViewX) / 4;
            fViewY += ((mState.dY[0] + mState.dY[1]) / 2 - fViewY) / 4;
            int ox = w / 2 + iTx - (int)fViewX;
            int oy = iTy + (int)fViewY;
            MyLevel level = mState.mLevel;
            g.setColor(0x32c832);
            for (int s = 0; s + 1 < level.nPoints; s++)
                g.drawLine(ox + level.pPoints[s].x, oy - level.pPoints[s].y,
                        ox + level.pPoints[s + 1].x, oy - level.pPoints[s + 1].y);
            g.setColor(0xff0000);
            g.drawLine(ox + level.EndX, 0, ox + level.EndX, h);
            int[] sx = new int[3];
            int[] sy = new int[3];
            for (int k = 0; k < 3; k++) {
                sx[k] = ox + (int)mState.dX[k];
                sy[k] = oy - (int)mState.dY[k];
            }
            g.setColor(0x000000);
            for (int k = 0; k < 2; k++) {
                if (mState.iTestMode == 1) {
                    float turn = mState.dTurn[k] * GameController.SPOKES / (2 * (float)Math.PI);
                    int n = (int)((turn - (float)Math.floor(turn)) * 7) % 7;
                    g.drawImage(mController.pTextures[n], sx[k], sy[k], Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawArc(sx[k] - (int)GameState.WHEEL_R, sy[k] - (int)GameState.WHEEL_R, 2 * (int)GameState.WHEEL_R, 2 * (int)GameState.WHEEL_R, 0, 360);
                }
            }
            // frame from the rear wheel to the seat and the front wheel; rider from the seat to the
            // head, arms to the handlebar
            int seatX = (sx[0] + sx[2]) / 2;
            int seatY = (sy[0] + sy[2]) / 2;
            int barX = (sx[1] + sx[2]) / 2;
            int barY = (sy[1] + sy[2]) / 2;
            g.drawLine(sx[0], sy[0], sx[1], sy[1]);
            g.drawLine(sx[0], sy[0], seatX, seatY);
            g.drawLine(seatX, seatY, sx[1], sy[1]);
            g.drawLine(seatX, seatY, sx[2], sy[2]);
            g.drawLine(sx[2], sy[2], barX, barY);
            g.drawArc(sx[2] - (int)GameState.HEAD_R, sy[2] - (int)GameState.HEAD_R, 2 * (int)GameState.HEAD_R, 2 * (int)GameState.HEAD_R, 0, 360);
            if (iSnow == 1) {
                g.setColor(0x8090c0);
                for (int k = 0; k < FLAKES; k++)
                    g.fillRect(pFlakeX[k], pFlakeY[k], 2, 2);
            }
            long now = System.currentTimeMillis();
            long clock = (mMicro.startTime != 0) ? now - mMicro.startTime : 0;
            g.setColor(0x000000);
            g.setFont(mMicro.textHelper.mFont);
            g.drawString(clock / 1000 + "." + clock / 100 % 10, 4, 4, Graphics.TOP | Graphics.LEFT);
            g.drawString(Long.toString(mMicro.score / 10), w - 4, 4, Graphics.TOP | Graphics.RIGHT);
            if (sMessage != null && now < lMessageEnd)
                g.drawString(sMessage, w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
