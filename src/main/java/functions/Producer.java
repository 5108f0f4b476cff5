package functions;

/** Work that yields one value; MainActivity.runInBackground runs it off the main thread. */
public interface Producer {
    Object produce();
}
