interface SizeTables {
    // Literals: MicroEmulator's class loader cannot call a static interface method.
    int[] boxPhaseDurations = new int[] { 25, 33, 55, 80 };
    boolean initialized = true;
}
