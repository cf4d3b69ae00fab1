package unnamed;

public final class ApiResponse {

    public boolean ok;

    /* The pinned TLS connection rejected the server's certificate or key. */
    boolean keyMismatch;

    /* Server answered "ZT1 wait". */
    public boolean waiting;

    /* if !ok, contains error kind and message (to be given to the user).
     * kind is "big", "net" or the code the server sent after "ZT1 err ". */
    public String errorKind = "";
    /**
     * These start as "" rather than null, because ApiClient calls errorKind.equals without a null
     * check.
     */
    public String errorMessage = "";

    /* body lines after the status line. */
    public String[] lines = new String[0];

    /* raw media body (image or audio bytes). */
    byte[] body;

    ApiResponse() { }

    /**
     * An index past the end gives "", as getOrEmpty does.
     */
    public String getLine(int index) {
        return index < lines.length ? lines[index] : "";
    }
}
