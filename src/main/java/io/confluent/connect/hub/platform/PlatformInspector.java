/*
 * Probes the machine with shell commands run through /bin/bash -c and with file checks through
 * Storage. A directory counts as an archive installation when its bin/confluent version exits with
 * zero, and a package installation is recognized by its connect-distributed launcher.
 * detectInstallations collects candidates in a fixed order for the user to pick from, and
 * detectConfigs then gathers labelled worker config paths for the chosen one.
 */
package io.confluent.connect.hub.platform;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Finds the platform installations on this machine and the Connect worker configs they use.
 */
public class PlatformInspector {

  private static final String PACKAGE_ROOT = "/";
  private static final String PACKAGE_CONNECT_DISTRIBUTED = "/usr/bin/connect-distributed";
  private static final String TEMP_DIR_DEFAULT = "/tmp/";

  /**
   * Lists the running Connect workers; the test of PIPESTATUS[0] makes ps give the exit status.
   */
  private static final String PS_COMMAND =
      "ps ax| grep -E \"org.apache.kafka.connect.cli.Connect(Distributed|Standalone)\" "
          + "| grep -v grep; test ${PIPESTATUS[0]} -eq 0";
  /**
   * Matched against a whole token, so the dots are escaped.
   */
  private static final String CONNECT_MAIN_CLASS =
      "org\\.apache\\.kafka\\.connect\\.cli\\.Connect(Distributed|Standalone)";

  private static final String[] STANDARD_CONFIGS = {
      "/etc/kafka/connect-distributed.properties",
      "/etc/kafka/connect-standalone.properties",
      "/etc/schema-registry/connect-avro-distributed.properties",
      "/etc/schema-registry/connect-avro-standalone.properties"};

  private final Storage storage;
  private final Runtime runtime;

  public PlatformInspector(Storage storage, Runtime runtime) {
    this.storage = storage;
    this.runtime = runtime;
  }

  /**
   * The installation that this tool was started from, by the bin.abs.path of its launcher.
   */
  public Pair<Installation, String> detectInstallation() {
    String binAbsPath = System.getProperty("bin.abs.path");
    // For example, bin.abs.path /opt/confluent/bin gives the root /opt/confluent.
    String root = storage.getParentDirectoryPath(binAbsPath);
    if (isArchive(root)) {
      return Pair.of(new Installation(InstallationType.ARCHIVE, root),
          "Archive installation that holds this tool");
    }
    // Otherwise, a launcher directory holding connect-distributed marks a package installation,
    // whose root is taken as /.
    if (storage.exists(binAbsPath + "/connect-distributed")) {
      return Pair.of(new Installation(InstallationType.PACKAGE, PACKAGE_ROOT),
          "Package installation that holds this tool");
    }
    throw new ConfluentHubClientException("No platform installation holds this tool");
  }

  public List<Pair<Installation, String>> detectInstallations() {
    List<Pair<Installation, String>> installations = new ArrayList<>();
    // The launcher's own installation, when there is one, comes first and so is the default choice
    // 1.
    try {
      installations.add(detectInstallation());
    } catch (ConfluentHubClientException e) {
      // not started from an installation: look elsewhere
    }
    String confluentHome = System.getenv("CONFLUENT_HOME");
    if (confluentHome != null && isArchive(confluentHome)) {
      installations.add(Pair.of(new Installation(InstallationType.ARCHIVE, confluentHome),
          "Archive installation at CONFLUENT_HOME"));
    }
    String currentDir = System.getProperty("user.dir");
    if (isArchive(currentDir)) {
      installations.add(Pair.of(new Installation(InstallationType.ARCHIVE, currentDir),
          "Archive installation in the current directory"));
    }
    // A package installation is added only once, whether it was found through the launcher or
    // through /usr/bin/connect-distributed.
    if (storage.exists(PACKAGE_CONNECT_DISTRIBUTED) && installations.stream()
        .noneMatch(found -> found.getKey().getInstallationType() == InstallationType.PACKAGE)) {
      installations.add(Pair.of(new Installation(InstallationType.PACKAGE, PACKAGE_ROOT),
          "Package installation"));
    }
    return installations;
  }

  /**
   * Worker configs as (label, path): those of running Connect processes, the installation's
   * standard ones, and the local run's.
   */
  public List<Pair<String, String>> detectConfigs(Installation installation) {
    List<Pair<String, String>> configs = new ArrayList<>();
    Process ps = exec(PS_COMMAND);
    // The output is read to its end before the wait, so ps can't block on a full pipe; a failure
    // to start ps or read its output skips this source.
    String output = ps == null ? null : read(ps);
    if (output != null && exitedWithZero(ps)) {
      for (String line : output.split("\n")) {
        // In ps ax output, the first token is the PID.
        String[] tokens = line.trim().split("\\s+");
        boolean afterMainClass = false;
        for (String token : tokens) {
          // The first token after the Connect main class that isn't an option is taken as the
          // worker config, counted only if that path exists; for example, "1234 ? Sl 0:05 java -cp
          // x org.apache.kafka.connect.cli.ConnectDistributed /etc/kafka/w.properties" gives that
          // path with PID 1234.
          if (afterMainClass && !token.startsWith("-")) {
            if (storage.exists(token)) {
              configs.add(Pair.of("Used by Connect process with PID " + tokens[0], token));
            }
            break;
          }
          afterMainClass |= token.matches(CONNECT_MAIN_CLASS);
        }
      }
    }

    // Package configs sit at the absolute standard paths; an archive's are the same paths under
    // its root, for example /opt/confluent/etc/kafka/connect-distributed.properties.
    String root = installation.getInstallationType() == InstallationType.ARCHIVE
        ? installation.getInstallationPath() : "";
    for (String standardConfig : STANDARD_CONFIGS) {
      if (storage.exists(root + standardConfig)) {
        configs.add(Pair.of("Standard config", root + standardConfig));
      }
    }

    String tempDir = System.getenv("TMPDIR");
    String current =
        (tempDir == null || tempDir.isEmpty() ? TEMP_DIR_DEFAULT : tempDir) + "confluent.current";
    if (storage.exists(current)) {
      // The file's first line names the local run's directory; for example, /tmp/confluent.x gives
      // /tmp/confluent.x/connect/connect.properties.
      List<String> lines = storage.readLines(current);
      if (!lines.isEmpty() && storage.exists(lines.get(0))) {
        String currentConfig = lines.get(0) + "/connect/connect.properties";
        if (storage.exists(currentConfig)) {
          configs.add(Pair.of("Used by the current local run", currentConfig));
        }
      }
    }
    return configs;
  }

  private boolean isArchive(String root) {
    Process process = exec(root + "/bin/confluent version");
    // A command that can't be started counts as not an archive.
    return process != null && exitedWithZero(process);
  }

  private Process exec(String command) {
    try {
      return runtime.exec(new String[]{"/bin/bash", "-c", command});
    } catch (IOException e) {
      return null;
    }
  }

  private boolean exitedWithZero(Process process) {
    try {
      process.waitFor();
      return process.exitValue() == 0;
    } catch (InterruptedException e) {
      // The interrupt flag is set again for the caller, and the wait counts as failed.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * The process's whole output, or null when it can't be read.
   */
  private String read(Process process) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    try (InputStream in = process.getInputStream()) {
      int read;
      while ((read = in.read(buffer, 0, buffer.length)) != -1) {
        output.write(buffer, 0, read);
      }
    } catch (IOException e) {
      return null;
    }
    return output.toString(StandardCharsets.UTF_8);
  }
}
