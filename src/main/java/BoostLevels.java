interface BoostLevels {
    /**
     * Boost-fuel levels in percent of 49152. [0] and [1] are the thirds at which throttleMode
     * steps (16384 and 32768 fuel); [2] is the 70% (34406 fuel) at which the boost smokes.
     */
    int[] percent = new int[] { 33, 66, 70 };
}
