import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Game controller: the wheel textures, the choice of level from the editor's leagues, the best
 * scores, the weather and the menu.
 */
public class GameController implements CommandListener {
    static final int WHEEL_SIZE = 21;
    static final int SPOKES = 5;
    static final String[] WEATHER = {"Weather: Clear", "Weather: Snow"};

    Micro mMicro;
    /**
     * Seven wheel images; image n is turned by n + 1 sevenths of the gap between two spokes.
     */
    public Image[] pTextures = new Image[7];
    int iLeague = 0;
    int iLvl = 0;
    /**
     * The level picked in the menu, -1 while none is.
     */
    int iPickLeague = -1;
    int iPickLvl = 0;
    boolean bSaved = false;
    int iWeather = 0;
    long[][] pMax = new long[3][];
    List mMenu;

    public GameController(Micro micro) {
        mMicro = micro;
        if (mMicro.mRemix.pLeague[0] == null)
            mMicro.mRemix.LoadFile(false);
        for (int i = 0; i < 3; i++)
            pMax[i] = new long[mMicro.mRemix.pLeague[i].nLvl];
    }

    /**
     * Builds the n-th wheel image, n = 1..7: a tyre, a hub and spokes turned clockwise by n
     * sevenths of the gap between two spokes, on a transparent ground.
     */
    public void CreateTextures(int n) {
        int[] argb = new int[WHEEL_SIZE * WHEEL_SIZE];
        float r = WHEEL_SIZE / 2;
        for (int s = 0; s < SPOKES; s++) {
            double a = (s + n / 7.0) * 2 * Math.PI / SPOKES;
            float cos = (float)Math.cos(a);
            float sin = (float)Math.sin(a);
            for (int p = 0; p < argb.length; p++) {
                float px = p % WHEEL_SIZE - r;
                float py = p / WHEEL_SIZE - r;
                float d = (float)Math.sqrt(px * px + py * py);
                if (d <= r && d >= r - 2.5f)
                    argb[p] = 0xff000000;
                else if (d <= 2 || (px * cos + py * sin > 0 && d < r && Math.abs(px * sin - py * cos) < 0.8f))
                    argb[p] = 0xff606060;
            }
        }
        pTextures[n - 1] = Image.createRGBImage(argb, WHEEL_SIZE, WHEEL_SIZE, true);
    }

    public void DestroyTextures() {
        pTextures = null;
    }

    /**
     * Hands a level to the game state: mode 0 the one the editor last showed, 1 the one picked in
     * the menu (if one was, and then back to the game), 2 the next one after a finish.
     */
    public void ChooseLevel(int mode) {
        MyLeague[] pLeague = mMicro.mRemix.pLeague;
        if (mode == 0) {
            iLeague = mMicro.mRemix.iCurLeague;
            iLvl = mMicro.mRemix.iCurLvl;
        } else if (mode == 1) {
            if (iPickLeague < 0)
                return;
            iLeague = iPickLeague;
            iLvl = iPickLvl;
            iPickLeague = -1;
        } else {
            iLvl++;
            if (iLvl >= pLeague[iLeague].nLvl) {
                iLvl = 0;
                iLeague = (iLeague + 1) % 3;
            }
        }
        mMicro.gameState.mLevel = pLeague[iLeague].pLevels[iLvl];
        bSaved = true;
        if (mode == 1)
            mMicro.menuToGame();
    }

    /**
     * True once after each choice of level.
     */
    public boolean ChoiceSaved() {
        boolean saved = bSaved;
        bSaved = false;
        return saved;
    }

    public String GetLeagueName() {
        return "League " + (iLeague + 1);
    }

    public String GetLevelName() {
        return mMicro.mRemix.pLeague[iLeague].pLevels[iLvl].Name;
    }

    public int GetWeather() {
        return iWeather;
    }

    public void SetWeather(int weather) {
        iWeather = weather;
    }

    /**
     * Keeps the best score of the current level.
     */
    public void AppendMax(long score) {
        pMax[iLeague][iLvl] = Math.max(pMax[iLeague][iLvl], score);
    }

    /**
     * Shows the menu: Play, every level with its best score, the weather and Exit.
     */
    public void ChooseMode() {
        mMenu = new List("Menu", List.IMPLICIT);
        mMenu.append("Play", null);
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < pMax[i].length; j++)
                mMenu.append(mMicro.textHelper.getString("League " + (i + 1),
                        mMicro.mRemix.pLeague[i].pLevels[j].Name) + " " + pMax[i][j], null);
        mMenu.append(WEATHER[iWeather], null);
        mMenu.append("Exit", null);
        mMenu.setCommandListener(this);
        Display.getDisplay(mMicro).setCurrent(mMenu);
    }

    public void commandAction(Command c, Displayable d) {
        int n = mMenu.getSelectedIndex();
        if (n == 0) {
            mMicro.menuToGame();
        } else if (n == mMenu.size() - 1) {
            Micro.running = false;
        } else if (n == mMenu.size() - 2) {
            iWeather = 1 - iWeather;
            mMenu.set(n, WEATHER[iWeather], null);
        } else {
            int league = 0;
            for (n--; n >= pMax[league].length; league++)
                n -= pMax[league].length;
            // the game thread takes the pick once iPickLeague is set, so that goes last
            iPickLvl = n;
            iPickLeague = league;
        }
    }

    /**
     * Shows the game canvas again.
     */
    public void NewGame() {
        Display.getDisplay(mMicro).setCurrent(mMicro.gameCanvas);
    }
}
