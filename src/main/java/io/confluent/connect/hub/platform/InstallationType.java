package io.confluent.connect.hub.platform;

/**
 * An installation unpacked from an archive under its own root, or installed from packages under /.
 */
public enum InstallationType {
  ARCHIVE,
  PACKAGE
}
