package support;

public final class ValueComparisons {
    private ValueComparisons() {
    }

    /** Compares two Comparables; null sorts first. */
    public static int compare(Comparable a, Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
