package app.policy;

public final class ApiException extends Exception {
    /**
     * Status code read by callers; SessionTask treats 401 as an expired session during logout.
     */
    public final int code;
    public final String message;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        return this.message;
    }
}
