package runtime;

/** A long that a callee can update for its caller. */
public final class LongHolder {
    public long value;
}
