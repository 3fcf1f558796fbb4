/**
 * Constant int tables with no code of their own. Several per-state tables mix non-negative values
 * with -1. The three menuEntry tables are each nine long, and menuEntryCount follows the length of
 * menuEntryLabels. resultEffects holds nineteen rows of five values, with the first column
 * strictly rising from 3 to 58. resultPanelTimes holds three values.
 */
interface LayoutTables {
    int[] menuStateTimes = new int[] { 5, -1, -1, 17, -1, 0 };
    int[] menuEntryScreens = new int[] {
        31, 32, 17, 19, 3, 13, 14, 15, 0
    };
    int[] menuEntryLabels = new int[] {
        1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    int[] menuEntryHints = new int[] {
        12, 13, 14, 15, 16, 17, 18, 20, 21
    };
    /**
     * Derived from menuEntryLabels, so it stays equal to that table's length, 9.
     */
    int menuEntryCount = menuEntryLabels.length;
    int[] mapStateTimes = new int[] {
        0, 0, 0, -1, 8, -1, -1, -1, 15, 0, -1, 20, -1, -1, -1
    };
    int[] shopStateTimes = new int[] {
        10, 10, -1, 20, 6, -1, 10
    };
    int[] resultStateTimes = new int[] {
        10, 60, 10, -1, -1, -1, -1
    };
    int[][] resultEffects = new int[][] {
        { 3, 132, 156, 0, 0 }, { 7, 132, 156, 1, 1 }, { 9, 44, 156, 2, 0 }, { 13, 88, 156, 2, 1 }, { 17, 264, 156, 1, 0 }, { 21, 132, 156, 1, 1 }, { 23, 44, 156, 2, 0 }, { 27, 132, 156, 0, 0 }, { 28, 88, 156, 2, 1 }, { 31, 132, 156, 1, 1 },
        { 34, 132, 156, 0, 0 }, { 37, 132, 156, 1, 1 }, { 39, 44, 156, 2, 0 }, { 43, 88, 156, 2, 1 }, { 47, 264, 156, 1, 0 }, { 51, 132, 156, 1, 1 }, { 53, 44, 156, 2, 0 }, { 57, 132, 156, 0, 0 }, { 58, 88, 156, 2, 1 }
    };
    int[] resultPanelTimes = new int[] { 12, 20, 27 };
}
