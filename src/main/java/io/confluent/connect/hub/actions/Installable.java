package io.confluent.connect.hub.actions;

import io.confluent.pluginregistry.rest.entities.PluginLicense;

import java.util.List;
import java.util.function.Function;

/**
 * What to install, where, and which worker configs to point at it, with the user's answers.
 */
public interface Installable {

  /**
   * A path to a local zip, or hub coordinates owner/name:version.
   */
  String getComponent();

  String getComponentDir();

  List<String> getWorkerConfigs();

  /**
   * Asked with the path of an installed folder whether to overwrite it.
   */
  Function<String, Boolean> getForce();

  Function<PluginLicense, Boolean> getLicenseAcceptedConfirmation();
}
