package collections;

public final class MapSizes {
    private MapSizes() {
    }

    /** A HashMap capacity that holds n entries at the default load factor without resizing. */
    public static int capacity(int n) {
        if (n < 3) {
            return n + 1;
        }
        return n < (1 << 30) ? (int) (n / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
