/*
 * Runs one install: it reads the manifest from inside a local zip or from the hub, asks about each
 * license, looks for an earlier owner-name folder in the component directory, unpacks the zip
 * there and appends that directory to each worker config's plugin.path. Files are reached only
 * through Storage and the hub only through Repository, and every failure surfaces as a
 * ConfluentHubClientException.
 */
package io.confluent.connect.hub.actions;

import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.InstallationTypeConsumer;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.connect.hub.utils.NamingUtils;
import io.confluent.pluginregistry.PluginId;
import io.confluent.pluginregistry.rest.entities.PluginLicense;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.util.List;

/**
 * Installs a component from a local zip or from the hub into the component directory, and adds
 * that directory to the plugin.path of the worker configs.
 */
public class ConfluentHubController {

  private static final String TMP_DIR_PREFIX = "confluent-hub-tmp";
  private static final String PLUGIN_PATH_CONFIG = "plugin.path";

  private final Storage storage;
  private final Repository repository;

  public ConfluentHubController(Storage storage, Repository repository) {
    this.storage = storage;
    this.repository = repository;
  }

  /**
   * Only ConfluentHubClientException is caught and reported; other exceptions pass through.
   */
  public ExitCode handle(Installable installable) {
    try {
      return install(installable);
    } catch (ConfluentHubClientException e) {
      System.err.println(e.getMessage());
      return ExitCode.FAILED;
    }
  }

  private ExitCode install(Installable installable) {
    String component = installable.getComponent();
    String componentDir = installable.getComponentDir();
    // A component that names an existing path is treated as a local zip; anything else must parse
    // as hub coordinates.
    boolean local = storage.exists(component);
    PluginManifest manifest = local ? loadLocalManifest(component) : loadHubManifest(component);
    PluginId pluginId = manifest.getPluginId();
    System.out.println("Installing " + pluginId.owner() + "/" + pluginId.name() + ":"
        + pluginId.version());

    for (PluginLicense license : manifest.getLicenses()) {
      // The first refused license stops the run before anything is written.
      if (!installable.getLicenseAcceptedConfirmation().apply(license)) {
        System.out.println("License " + license.name() + " not accepted: nothing is installed");
        return ExitCode.LICENSE_NOT_ACCEPTED;
      }
    }

    // installTo ends in the same owner-name folder that the consumer looks for, so the check and
    // the unpack agree on the folder.
    String installTo = NamingUtils.getInstallToComponentFolder(componentDir, manifest);
    boolean overwrite = false;
    if (storage.exists(componentDir)) {
      InstallationTypeConsumer consumer =
          new InstallationTypeConsumer(NamingUtils.getComponentFolderName(pluginId));
      storage.list(componentDir, consumer, false);
      // A refused overwrite leaves the earlier install untouched.
      if (consumer.isInstalled() && !installable.getForce().apply(installTo)) {
        System.out.println("Already installed at " + installTo + ": nothing is changed");
        return ExitCode.ALREADY_INSTALLED;
      }
      overwrite = consumer.isInstalled();
    }

    File tmpDir = local ? null : storage.createTmpDir(TMP_DIR_PREFIX);
    try {
      // The download and its SHA-1 check happen before the old folder is removed, so a failed
      // download keeps the earlier install.
      File archive = local ? new File(component) : download(manifest, tmpDir);
      if (overwrite) {
        System.out.println("Removing " + installTo);
        storage.delete(installTo);
      }
      // This is needed on a first install, when the exists check above found no directory.
      storage.createDirectories(componentDir);
      System.out.println("Unpacking into " + installTo);
      storage.unzip(archive, new File(installTo));
    } finally {
      // The download directory is removed even when unpacking fails; a local zip needs none.
      if (tmpDir != null) {
        storage.delete(tmpDir.getPath());
      }
    }

    for (String workerConfig : installable.getWorkerConfigs()) {
      List<String> pluginPath = storage.getPropertyValues(workerConfig, PLUGIN_PATH_CONFIG);
      // A config whose plugin.path already holds the directory is not rewritten.
      if (!pluginPath.contains(componentDir)) {
        pluginPath.add(componentDir);
        System.out.println("Adding " + componentDir + " to the plugin.path of " + workerConfig);
        storage.updateConfig(workerConfig, PLUGIN_PATH_CONFIG, pluginPath);
      }
    }
    System.out.println("Installed in " + installTo);
    return ExitCode.SUCCESSFUL_COMPLETION;
  }

  /**
   * Unpacks a local zip into a temporary directory only to read its manifest.
   */
  private PluginManifest loadLocalManifest(String component) {
    File tmpDir = storage.createTmpDir(TMP_DIR_PREFIX);
    try {
      // The finally removes this unpacked copy even when the manifest can't be read; the zip is
      // unpacked again later into installTo.
      storage.unzip(new File(component), tmpDir);
      return storage.loadManifest(NamingUtils.getManifestPath(tmpDir.getPath()));
    } finally {
      storage.delete(tmpDir.getPath());
    }
  }

  private PluginManifest loadHubManifest(String component) {
    PluginId pluginId = NamingUtils.parsePluginId(component);
    return repository.getManifest(NamingUtils.getPathForComponent(pluginId));
  }

  private File download(PluginManifest manifest, File tmpDir) {
    // The archive is saved as owner-name-version.zip in the temporary directory, and verifiedCopy
    // deletes it on a SHA-1 mismatch.
    File archive = new File(tmpDir, NamingUtils.getArchiveName(manifest));
    System.out.println("Downloading " + manifest.getArchive().url());
    storage.verifiedCopy(repository.getArchiveContent(manifest.getArchive().url()),
        archive.getPath(), manifest.getArchive());
    return archive;
  }
}
