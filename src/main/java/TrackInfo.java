interface TrackInfo {
    /**
     * Sideways step of a row is -curveFactors/curveDivisors times the cosine of its angle. A ratio
     * of 1 matches the depth and height steps, which are the plain sine and cosine of the slope.
     */
    int[] curveFactors = new int[] { 1 };
    int[] curveDivisors = new int[] { 1 };
}
