package io.confluent.connect.hub.exceptions;

/**
 * Any failure of the tool: its message is what the user is shown.
 */
public class ConfluentHubClientException extends RuntimeException {

  public ConfluentHubClientException(String message) {
    super(message);
  }

  public ConfluentHubClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
