interface SizeTables {
    int[] sizeTable = buildSizeTable();
    boolean initialized = initFlag();

    static int[] buildSizeTable() {
        // The local array is never used. The returned table is fixed.
        int[] tmp = { 50, 100, 100, 100 };
        return new int[] { 25, 33, 55, 80 };
    }

    static boolean initFlag() {
        int[] tmp1 = { -1627389952, 1593835520, 1056964608 };
        // Always yields true.
        return true;
    }
}
