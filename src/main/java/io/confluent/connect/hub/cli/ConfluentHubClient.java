/*
 * Parses the arguments, checks that a hub URL is set unless the component is a local file, fills
 * any missing component dir or worker configs from a detected installation, and hands the result
 * to the controller. run returns the exit code instead of exiting, so only main ends the process.
 */
package io.confluent.connect.hub.cli;

import io.confluent.connect.hub.actions.ConfluentHubController;
import io.confluent.connect.hub.io.ConfluentHubStorage;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.Installation;
import io.confluent.connect.hub.platform.InstallationType;
import io.confluent.connect.hub.platform.PlatformInspector;
import io.confluent.connect.hub.rest.Repository;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The command line. The hub's base URL comes from the environment variable CONFLUENT_HUB_URL.
 */
public class ConfluentHubClient {

  private static final String USAGE = "Usage: confluent-hub install <owner/name:version | "
      + "owner/name:latest | path/to/archive.zip> [--component-dir DIR] "
      + "[--worker-configs FILE[,FILE...]]";

  public static void main(String[] args) {
    System.exit(run(args, System.in).getCode());
  }

  public static ExitCode run(String[] args, InputStream stdin) {
    CommandLineInstallable installable =
        new CommandLineInstallable(new BufferedReader(new InputStreamReader(stdin)));
    if (!installable.parse(args)) {
      System.err.println(USAGE);
      return ExitCode.FAILED;
    }
    Storage storage = new ConfluentHubStorage();
    String hubUrl = System.getenv("CONFLUENT_HUB_URL");
    // A local zip needs no hub, so the URL is required only when the component isn't an existing
    // path.
    if (hubUrl == null && !storage.exists(installable.getComponent())) {
      System.err.println("Set CONFLUENT_HUB_URL to the hub's URL to install from the hub");
      return ExitCode.FAILED;
    }
    PlatformInspector inspector = new PlatformInspector(storage, Runtime.getRuntime());
    // Values given as options are kept; detection runs only when one of them is missing and fills
    // only that one.
    if ((installable.componentDir == null || installable.workerConfigs == null)
        && !detectDefaults(installable, inspector)) {
      return ExitCode.FAILED;
    }
    return new ConfluentHubController(storage, new Repository(hubUrl)).handle(installable);
  }

  /**
   * Takes the missing component dir and worker configs from an installation that the user picks.
   */
  private static boolean detectDefaults(CommandLineInstallable installable,
      PlatformInspector inspector) {
    List<Pair<Installation, String>> installations = inspector.detectInstallations();
    if (installations.isEmpty()) {
      System.err.println("No installation found: pass --component-dir and --worker-configs");
      return false;
    }
    // With a single installation, it is taken without asking.
    int choice = 1;
    if (installations.size() > 1) {
      for (int i = 0; i < installations.size(); i++) {
        System.out.println((i + 1) + ". " + installations.get(i).getValue() + ": "
            + installations.get(i).getKey().getInstallationPath());
      }
      String answer = installable.ask("Choose an installation (Enter for 1):");
      // Enter picks 1, while text that isn't a number, or null at end of input, becomes 0 and is
      // rejected; with three installations, only 1 to 3 pass.
      choice = "".equals(answer) ? 1 : NumberUtils.toInt(answer, 0);
      if (choice < 1 || choice > installations.size()) {
        System.err.println("No installation numbered " + answer);
        return false;
      }
    }
    Installation installation = installations.get(choice - 1).getKey();
    if (installable.componentDir == null) {
      // For example, an archive at /opt/confluent gives
      // /opt/confluent/share/confluent-hub-components; a package installation uses the fixed path
      // under /usr/share.
      installable.componentDir = installation.getInstallationType() == InstallationType.ARCHIVE
          ? installation.getInstallationPath() + "/share/confluent-hub-components"
          : "/usr/share/confluent-hub-components";
    }
    if (installable.workerConfigs == null) {
      List<Pair<String, String>> configs = inspector.detectConfigs(installation);
      installable.workerConfigs = new ArrayList<>();
      configs.forEach(
          config -> System.out.println(config.getRight() + " (" + config.getLeft() + ")"));
      // One answer covers every listed config; a refusal, or no configs at all, leaves an empty
      // list, so the install goes on without touching any worker config.
      if (!configs.isEmpty() && installable.confirm("Update these worker configs? (y/N)")) {
        configs.forEach(config -> installable.workerConfigs.add(config.getRight()));
      }
    }
    return true;
  }
}
