/**
 * One level of the level file: its name, start (x0, y0), finish (EndX, EndY) and track points.
 */
class MyLevel {
    int fPointer;
    String Name;
    int x0;
    int y0;
    int EndX;
    int EndY;
    short nPoints;
    POINT2[] pPoints;
}
