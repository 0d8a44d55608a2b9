/*
 * Parses the install arguments into fields and answers the controller's questions by printing a
 * prompt and reading one line from standard input. componentDir and workerConfigs are
 * package-private so ConfluentHubClient can fill them when parse left them null.
 */
package io.confluent.connect.hub.cli;

import io.confluent.connect.hub.actions.Installable;
import io.confluent.pluginregistry.rest.entities.PluginLicense;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * The install command's options, with the user's answers read from standard input.
 */
public class CommandLineInstallable implements Installable {

  private final BufferedReader stdin;
  private String component;
  String componentDir;
  List<String> workerConfigs;

  CommandLineInstallable(BufferedReader stdin) {
    this.stdin = stdin;
  }

  /**
   * Takes install COMPONENT [--component-dir DIR] [--worker-configs FILE[,FILE...]], and answers
   * false to anything else.
   */
  boolean parse(String[] args) {
    // The arguments are the component followed by option/value pairs, so a count that is odd or
    // under two means a value is missing; for example, install a/b:1 --component-dir /d has four.
    if (args.length < 2 || args.length % 2 != 0 || !"install".equals(args[0])) {
      return false;
    }
    component = args[1];
    for (int i = 2; i < args.length; i += 2) {
      if ("--component-dir".equals(args[i])) {
        componentDir = args[i + 1];
      } else if ("--worker-configs".equals(args[i])) {
        // For example, a.properties,b.properties gives two configs.
        workerConfigs = Arrays.asList(args[i + 1].split(","));
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * The user's answer, or null at the end of input.
   */
  String ask(String question) {
    System.out.println(question);
    try {
      // An IOException is reported the same way as end of input, as null.
      return stdin.readLine();
    } catch (IOException e) {
      return null;
    }
  }

  boolean confirm(String question) {
    String answer = ask(question);
    // Only y or yes counts, in any case and with spaces trimmed; an empty line or end of input
    // means no.
    return answer != null && answer.trim().matches("(?i)y|yes");
  }

  @Override
  public String getComponent() {
    return component;
  }

  @Override
  public String getComponentDir() {
    return componentDir;
  }

  @Override
  public List<String> getWorkerConfigs() {
    return workerConfigs;
  }

  @Override
  public Function<String, Boolean> getForce() {
    return path -> confirm(component + " is already installed at " + path
        + ". Overwrite it? (y/N)");
  }

  @Override
  public Function<PluginLicense, Boolean> getLicenseAcceptedConfirmation() {
    return license -> {
      System.out.println("License: " + license.name() + " " + license.url());
      return confirm("Do you agree to this license? (y/N)");
    };
  }
}
