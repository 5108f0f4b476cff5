package bridge;

/** The named arguments of a channel call. */
public interface CallArguments {
    Object argument(String key);
}
