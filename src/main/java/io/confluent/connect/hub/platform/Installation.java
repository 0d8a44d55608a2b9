/*
 * An immutable pair of type and root path built by PlatformInspector: for a package installation
 * the root is /, and for an archive it is the directory holding bin/confluent.
 */
package io.confluent.connect.hub.platform;

/**
 * A platform installation found on this machine.
 */
public class Installation {

  private final InstallationType installationType;
  private final String installationPath;

  public Installation(InstallationType installationType, String installationPath) {
    this.installationType = installationType;
    this.installationPath = installationPath;
  }

  public InstallationType getInstallationType() {
    return installationType;
  }

  public String getInstallationPath() {
    return installationPath;
  }
}
