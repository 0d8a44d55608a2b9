package io.confluent.connect.hub.cli;

/**
 * How a run ended, with the process exit code that tells it.
 */
public enum ExitCode {
  SUCCESSFUL_COMPLETION(0),
  FAILED(1),
  ALREADY_INSTALLED(2),
  LICENSE_NOT_ACCEPTED(3);

  private final int code;

  ExitCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
