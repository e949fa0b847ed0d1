/*
 * Provides an interactive editor view for the ground polyline of one level, reading and changing
 * the level that mRemix selects by its league index and level index. paint draws the points scaled
 * by Zoom percent, with y flipped so it grows upward. It also marks the start position and the
 * finish line, and sets vSel to the vertex whose 10-pixel box covers the screen-centre crosshair.
 * It then asks for another repaint, so the selection follows every pan. keyPressed and keyRepeated
 * pan the view, move whatever Mode targets and zoom, while keyPressed alone also deletes or
 * inserts vertices, cycles Mode and switches level, always acting on the vSel left by the latest
 * paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MyCanvas extends Canvas {
    /**
     * Screen offset of the level origin; panning changes these, and a point (x, y) is drawn at cX
     * + Zoom*x/100, cY - Zoom*y/100.
     */
    int cX = 0;
    int cY = 0;
    /**
     * Cached canvas size, refreshed on each paint and used to locate the crosshair at (w/2, h/2).
     */
    int w = getWidth();
    int h = getHeight();
    /**
     * Scale in percent, kept between 10 and 100 by the zoom keys.
     */
    int Zoom = 100;
    /**
     * Base move step at full zoom; the handlers scale it to dl = Zoom*Step/100, so Zoom 100 gives
     * 5 and Zoom 50 gives 2 after integer division.
     */
    int Step = 5;
    static final int MODE_VERTEX = 0;
    static final int MODE_BEGINPOS = 1;
    static final int MODE_ENDPOS = 2;
    /**
     * Chooses what the 2, 4, 6 and 8 keys move: the selected vertex, the start position (x0, y0)
     * or the finish line EndX.
     */
    int Mode = MODE_VERTEX;
    int vHl = -1;
    /**
     * Index of the vertex under the crosshair, or -1 when none; written only by paint.
     */
    int vSel = -1; 
    Remix mRemix;


    protected void keyPressed(int keyCode)
    {
        int dl = Zoom * Step / 100;
        int mult = 1;
        // Panning in vertex mode moves twice as far as in the other modes.
        if (Mode == MODE_VERTEX)
            mult = 2;

        // Game actions pan the whole drawing; UP adds to cY, shifting the picture down so the view
        // looks further up.
        switch (getGameAction(keyCode)){
            case UP:
                cY += dl*mult;
                break;
            case DOWN:
                cY -= dl*mult;
                break;
            case LEFT:
                cX += dl*mult;
                break;
            case RIGHT:
                cX -= dl*mult;
                break;
        }
        // A key can match both switches when the device maps a digit to a game action, as MIDP
        // allows, and then it both pans and edits.
        switch (keyCode) {
            // DELETE VERTEX
            case KEY_NUM0:
                // Index 0 can never be deleted, so a level that starts with at least one point
                // keeps one, which paint needs. Example: with 4 points and vSel 2, tmp holds old
                // points 0, 1 and 3 and nPoints drops to 3.
                if (vSel > 0  && vSel < (mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints)) {
                    POINT2[] tmp = new POINT2[mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1];
                    for (int i=0; i<vSel; i++) {
                        tmp[i] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i];
                    }
                    for (int i=vSel+1; i<mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints; i++) {
                        tmp[i-1] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i];
                    }
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = null;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = tmp;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints--;
                }
                break;

            // NEW VERTEX after the selected one, halfway to the next
            case KEY_NUM5:
                // Needs a following vertex, so the last vertex can't take an insertion. The new
                // point is the integer midpoint: (10,0) and (15,7) give (12,3).
                if (vSel >= 0  && vSel < (mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1)) {
                    // Copies points 0..vSel, places the midpoint at vSel+1 and shifts the rest up
                    // by one; with 3 points and vSel 0, tmp becomes old 0, new, old 1, old 2.
                    POINT2[] tmp = new POINT2[mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints+1];
                    for (int i=0; i<=vSel; i++) {
                        tmp[i] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i];
                    }
                    tmp[vSel+1] = new POINT2();
                    tmp[vSel+1].x = (mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x
                            + mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel+1].x) / 2;
                    tmp[vSel+1].y = (mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y
                            + mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel+1].y) / 2;
                    for (int i=vSel+2; i<mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints+1; i++) {
                        tmp[i] = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i-1];
                    }
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = null;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints = tmp;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints++;
                }
                break;

            case KEY_NUM6:
                // In vertex mode the view offset and the vertex both change by dl; with no vertex
                // selected, nothing moves in that mode.
                if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                    cX += dl;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x += dl;
                } else if (Mode == MODE_BEGINPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 += dl;
                } else if (Mode == MODE_ENDPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX += dl;
                }
                break;
            case KEY_NUM4:
                if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                    cX -= dl;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x -= dl;
                } else if (Mode == MODE_BEGINPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 -= dl;
                } else if (Mode == MODE_ENDPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX -= dl;
                }
                break;
            // Stored y grows upward while screen y grows downward, so 8 lowers the y value and 2
            // raises it; the finish line has only an x, so these keys ignore MODE_ENDPOS.
            case KEY_NUM8:
                 if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                     cY += dl;
                     mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y -= dl;
                 } else if (Mode == MODE_BEGINPOS) {
                     mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 -= dl;
                 }
                 break;
            case KEY_NUM2:
                if ((Mode == MODE_VERTEX) && (vSel >= 0)) {     
                    cY -= dl;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y += dl;
                } else if (Mode == MODE_BEGINPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 += dl;
                }
                break;
            // Cycles vertex, start position, finish position, then back to vertex.
            case KEY_POUND:
                Mode++;
                if (Mode > MODE_ENDPOS)
                    Mode = MODE_VERTEX;
                break;
            case KEY_NUM7:
                // Zooming changes only the scale, not cX or cY, so the picture grows or shrinks
                // about the level origin rather than about the crosshair.
                Zoom+=10;
                if (Zoom > 100)
                  Zoom = 100;
                break;
            case KEY_STAR:
                Zoom-=10;
                if (Zoom <=0)
                  Zoom = 10;
                break;

            // Level switching is clamped to 0..nLvl-1 of the current league; vSel keeps its old
            // value until the next paint recomputes it against the new level.
            case KEY_NUM1:
                mRemix.iCurLvl--;
                if (mRemix.iCurLvl < 0)
                    mRemix.iCurLvl = 0;
                break;

            case KEY_NUM3:
                mRemix.iCurLvl++;
                if (mRemix.iCurLvl >= mRemix.pLeague[mRemix.iCurLeague].nLvl)
                    mRemix.iCurLvl = mRemix.pLeague[mRemix.iCurLeague].nLvl-1;
                break;
            default:
                break;

        }
    }

    /**
     * Held keys repeat only panning, moving and zooming; delete, insert, mode change and level
     * change act once per press.
     */
    protected void keyRepeated(int keyCode)
    {
        int dl = Zoom * Step / 100;
        int mult = 1;
        if (Mode == MODE_VERTEX)
            mult = 2;
        switch (getGameAction(keyCode)){
            case UP:
                cY += dl*mult;
                break;
            case DOWN:
                cY -= dl*mult;
                break;
            case LEFT:
                cX += dl*mult;
                break;
            case RIGHT:
                cX -= dl*mult;
                break;
        }
        switch (keyCode) {
            case KEY_NUM6:
                if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                    cX += dl;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x += dl;
                } else if (Mode == MODE_BEGINPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 += dl;
                } else if (Mode == MODE_ENDPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX += dl;
                }
                break;
            case KEY_NUM4:
                if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                    cX -= dl;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].x -= dl;
                } else if (Mode == MODE_BEGINPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0 -= dl;
                } else if (Mode == MODE_ENDPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX -= dl;
                }
                break;
            case KEY_NUM8:
                 if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                     cY += dl;
                     mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y -= dl;
                 } else if (Mode == MODE_BEGINPOS) {
                     mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 -= dl;
                 }
                 break;
            case KEY_NUM2:
                if ((Mode == MODE_VERTEX) && (vSel >= 0)) {
                    cY -= dl;
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[vSel].y += dl;
                } else if (Mode == MODE_BEGINPOS) {
                    mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0 += dl;
                }
                break;
            case KEY_NUM7:
                Zoom+=10;
                if (Zoom > 100)
                  Zoom = 100;
                break;
            case KEY_STAR:
                Zoom-=10;
                if (Zoom <=0)
                  Zoom = 10;
                break;
            default:
                break;
        }
    }

    public void paint(Graphics g) {

        // Skips drawing while the level data is loading.
        if (mRemix.bLoading)
            return;


        // fill in the whole canvas
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        w = getWidth();
        h = getHeight();
        // draw
        g.setColor(0x32c832);
        boolean selected = false;
        // Draws each segment from point i to point i+1 together with the box of point i; the last
        // point has no outgoing segment, so it is handled after the loop.
        for (int i=0; i<(mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1); i++) {
            int tmpX = (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i].x) / 100;
            // Negating before dividing gives the same value as the line endpoint below, since Java
            // integer division truncates toward zero.
            int tmpY = (-(Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i].y)) / 100;
            g.drawLine(cX + tmpX, cY + tmpY, cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i+1].x)/100, cY - (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[i+1].y)/100);
            // A vertex is selected when the crosshair falls inside its 10x10 box; if several boxes
            // cover it, the highest index wins because later matches overwrite vSel. The blue
            // colour applies only to this box and is reset right after.
            if ( (w/2 <= cX + tmpX + 5) && (w/2 >= cX + tmpX - 5) &&
                 (h/2 >= cY + tmpY - 5) && (h/2 <= cY + tmpY + 5) ) {
                vSel = i;
                g.setColor(0x0000ff);
                selected = true;
            }
            g.drawRect(cX + tmpX - 5, cY + tmpY - 5, 10, 10);
            g.setColor(0x32c832);
        }
        // Needs nPoints of at least 1; with none, last would be -1 and the array access would
        // fail.
        int last = mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].nPoints-1;
        int tmpX = (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[last].x) / 100;
        int tmpY = (-(Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].pPoints[last].y)) / 100;
        if ( (w/2 <= cX + tmpX + 5) && (w/2 >= cX + tmpX - 5) &&
             (h/2 >= cY + tmpY - 5) && (h/2 <= cY + tmpY + 5) ) {
            vSel = last;
            g.setColor(0x0000ff);
            selected = true;
        }
        g.drawRect(cX + tmpX - 5, cY + tmpY - 5, 10, 10);
        g.setColor(0x000000);
        // Screen-centre crosshair that the selection test above measures against.
        g.drawLine(w/2-5, h/2, w/2+5, h/2);
        g.drawLine(w/2, h/2-5, w/2, h/2+5);
        // Finish line as a full-height vertical line at EndX, then the start position as a small
        // cross centred on (x0, y0).
        g.drawLine(cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX)/100, 0, cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].EndX)/100, h);
        g.drawLine(cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0)/100, cY - (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0)/100 - 5, cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0)/100, cY - (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0)/100 + 5);
        g.drawLine(cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0)/100 - 5, cY - (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0)/100, cX + (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].x0)/100 + 5, cY - (Zoom * mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].y0)/100);
        // name, info
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0x000000);
        g.drawString(mRemix.pLeague[mRemix.iCurLeague].pLevels[mRemix.iCurLvl].Name, 4, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(Zoom) + "%", 4, h - 4, Graphics.BOTTOM | Graphics.LEFT);
        if (Mode == MODE_VERTEX)
            g.drawString("Vertex", w-4, 4, Graphics.TOP | Graphics.RIGHT);
        else if (Mode == MODE_BEGINPOS)
            g.drawString("Initial position", w-4, 4, Graphics.TOP | Graphics.RIGHT);
        else if (Mode == MODE_ENDPOS)
            g.drawString("Finish position", w-4, 4, Graphics.TOP | Graphics.RIGHT);
        // Clears the selection when no box covered the crosshair, so the vertex-mode move keys
        // then change no point.
        if (selected == false)
            vSel = -1;
        // Requests the next frame at once, so the view redraws continuously instead of only after
        // key events.
        repaint();


    }
}
