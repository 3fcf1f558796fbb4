/**
 * Declares one three-entry int table, scaleSteps, as an interface constant.
 */
interface ScaleConstants {
    int[] scaleSteps = new int[] { 1024, 4096, 819 };
}
