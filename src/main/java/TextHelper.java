import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * Text helper: the font the game canvas writes with and the line shown when a level starts.
 */
public class TextHelper {
    public Font mFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public TextHelper(Display display) {
    }

    /**
     * The line shown for 3 s when a level starts, e.g. "League 1: Warm up".
     */
    public String getString(String league, String level) {
        return league + ": " + level;
    }
}
