/**
 * One league of the level file: its levels.
 */
class MyLeague {
    int nLvl;
    MyLevel[] pLevels;
}
