/**
 * A track vertex in level units, y up.
 */
class POINT2 {
    int x;
    int y;
}
