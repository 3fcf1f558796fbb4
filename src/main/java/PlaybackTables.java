interface PlaybackTables {
    int[] steerLevels = new int[] { 5, 10, 15, 20, 25, 30, 35, 40 };
    int[] trickPoints = new int[] { 700, 800, 800, 700, 900 };
    int[] trickStreaks = new int[] { 80, 80, 80, 80, 100 };
    int[] channelMap = new int[] { 1, 3, 2, 5, 3, 7, 4 };
    int[] pitchOffsets = new int[] { 1, 2, 1, 2, 1, 2, 1 };
    int[] frameIndices = new int[] { 5, 6, 7, 8, 9 };
    int[] frameCounts = new int[] { 15, 16, 17, 18, 19 };
    // A literal: MicroEmulator's class loader cannot call a static interface method.
    int[] rivalSpeedFactors = new int[] { 68, 64, 66, 64, 54, 56, 70 };
    int[] priorities = new int[] { 100, 100, -1, 500, 100, 100, 500 };
    /**
     * The same table as priorities: a rival whose entry is -1 never gets brake class 3, so never
     * slides into the player; any other entry is its delay in ms before the next slide.
     */
    int[] dodgeDelays = priorities;
    /**
     * Ten steps descending from 10 to 0.
     */
    int[] placePoints = new int[] { 10, 8, 6, 5, 4, 3, 2, 1, 0, 0 };
}
