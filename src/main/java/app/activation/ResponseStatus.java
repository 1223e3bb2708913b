package app.activation;

/**
 * The HTTP statuses the phone's server answers with.
 */
public enum ResponseStatus {
    OK(200, "OK"),
    BAD_REQUEST(400, "Bad Request"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_ERROR(500, "Internal Server Error");

    /**
     * Written into the status line, for example "HTTP/1.1 400 Bad Request".
     */
    public final int code;
    public final String reason;

    ResponseStatus(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
