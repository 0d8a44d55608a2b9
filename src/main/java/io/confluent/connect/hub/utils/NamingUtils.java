/*
 * Builds every name from a PluginId's owner, name and version, so the folder the controller checks
 * for, the folder it unpacks into and the downloaded zip's name stay in step.
 */
package io.confluent.connect.hub.utils;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.pluginregistry.PluginId;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The names and paths that the hub and the component directory use for a component.
 */
public class NamingUtils {

  /**
   * The pattern needs three parts with no slash or colon in any of them: acme/sink:1.2 gives acme,
   * sink and 1.2, while acme/sink or a/b/c:1 fails.
   */
  private static final Pattern PLUGIN_ID = Pattern.compile("([^/:]+)/([^/:]+):([^/:]+)");
  private static final String LATEST_VERSION = "latest";
  private static final String MANIFEST_FILE_NAME = "manifest.json";

  public static PluginId parsePluginId(String component) {
    // Null is matched as empty, so it fails with the usage message.
    Matcher matcher = PLUGIN_ID.matcher(component == null ? "" : component);
    if (!matcher.matches()) {
      throw new ConfluentHubClientException("Invalid component: " + component + ". Give a path "
          + "to a local zip or hub coordinates as owner/name:version or owner/name:latest");
    }
    return new PluginId(matcher.group(1), matcher.group(2), matcher.group(3));
  }

  public static String getPathForComponent(PluginId pluginId) {
    String path = "/api/plugins/" + pluginId.owner() + "/" + pluginId.name();
    // latest asks for the plugin's own path, such as /api/plugins/acme/sink, while version 1.2
    // gives /api/plugins/acme/sink/versions/1.2.
    return LATEST_VERSION.equals(pluginId.version()) ? path
        : path + "/versions/" + pluginId.version();
  }

  public static String getManifestPath(String dir) {
    return dir + File.separatorChar + MANIFEST_FILE_NAME;
  }

  /**
   * The folder that a component is installed in, named owner-name.
   */
  public static String getComponentFolderName(PluginId pluginId) {
    return pluginId.owner() + "-" + pluginId.name();
  }

  public static String getInstallToComponentFolder(String componentDir, PluginManifest manifest) {
    return componentDir + File.separatorChar + getComponentFolderName(manifest.getPluginId());
  }

  public static String getArchiveName(PluginManifest manifest) {
    // For example, acme-sink-1.2.zip.
    return getComponentFolderName(manifest.getPluginId()) + "-" + manifest.getPluginId().version()
        + ".zip";
  }
}
