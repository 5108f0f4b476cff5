package numbers;

import ranges.IndexRange;

public final class IntRanges {
    private IntRanges() {
    }

    /** The indices from {@code from} up to, not including, {@code to}. */
    public static IndexRange until(int from, int to) {
        return new IndexRange(from, to - 1);
    }
}
