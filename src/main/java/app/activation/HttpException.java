package app.activation;

import java.io.IOException;

public final class HttpException extends Exception {
  public final ResponseStatus status;

  /**
   * A message-only exception is a client fault and maps to BAD_REQUEST.
   */
  public HttpException(String message) {
    super(message);
    status = ResponseStatus.BAD_REQUEST;
  }

  /**
   * A wrapped I/O failure maps to INTERNAL_ERROR.
   */
  public HttpException(String message, IOException ioe) {
    super(message, ioe);
    status = ResponseStatus.INTERNAL_ERROR;
  }

  /** The HTTP status to respond to requests that cause this exception. */
  public ResponseStatus getStatus() {
    return status;
  }
}
