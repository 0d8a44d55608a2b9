/*
 * Tests the controller's handle method against Mockito mocks of Storage, Repository and
 * Installable, so no network or filesystem is touched. Each test stubs the component string the
 * installable reports and whether the component directory exists, calls handle once, then checks
 * the returned exit code and verifies the storage and repository calls it expects: manifest
 * lookup, listing what is installed, downloading the archive into a temp dir, the verified copy,
 * unzipping into the component folder and deleting the temp dir. The setup method rebuilds all
 * mocks before every test. The manifests parsed from classpath JSON are kept in fields so tests
 * can compare the archive metadata passed to verifiedCopy.
 */
import io.confluent.connect.hub.actions.ConfluentHubController;
import io.confluent.connect.hub.actions.Installable;
import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.InstallationTypeConsumer;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.connect.hub.utils.NamingUtils;
import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginLicense;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConfluentHubControllerTest {

  /**
   * Relative resource names resolve against this class's package, which is the default package, so
   * these JSON files are read from the classpath root.
   */
  private static final String REPLICATOR_MANIFEST_OLDEST = "kafka-connect-replicator-4.0.0.json";
  private static final String REPLICATOR_MANIFEST_NEWEST = "kafka-connect-replicator-4.1.0.json";
  /**
   * Manifest that the storage mock returns for an archive unzipped from a local file rather than
   * fetched from the repository.
   */
  private static final String REPLICATOR_MANIFEST_NEWEST_LOCAL =
      "kafka-connect-replicator-4.1.1-local.json";
  /**
   * Component coordinates in owner/name:version form, as the installable reports them.
   */
  private static final String REPLICATOR_COMPONENT_HUB_OLDEST_VERSION =
      "confluentinc/kafka-connect-replicator:4.0.0";
  private static final String REPLICATOR_COMPONENT_HUB_NEWEST_VERSION =
      "confluentinc/kafka-connect-replicator:4.1.0";
  private static final String REPLICATOR_COMPONENT_HUB_LATEST_VERSION =
      "confluentinc/kafka-connect-replicator:latest";
  /**
   * Paths passed to getManifest; the repository stub maps the unversioned path to the newest
   * manifest, so a "latest" install ends up downloading the 4.1.0 archive.
   */
  private static final String REPLICATOR_LATEST_VERSION_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator";

  private static final String REPLICATOR_OLDEST_VERSION_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.0.0";
  private static final String REPLICATOR_NEWEST_VERSION_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.1.0";
  /**
   * Archive URIs are this base plus an archive path; the getArchiveContent stubs match by URI
   * equality, so the controller must request exactly these URIs.
   */
  private static final String ARCHIVES_URL = "https://hub-archives.example";
  private static final String REPLICATOR_ARCHIVE_OLDEST_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.0.0/archive";
  private static final String REPLICATOR_ARCHIVE_NEWEST_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.1.0/archive";
  /**
   * Expected file names of the downloaded archives inside the temp dir.
   */
  private static final String REPLICATOR_ARCHIVE_OLDEST = "confluentinc-kafka-connect-replicator"
      + "-4.0.0.zip";
  private static final String REPLICATOR_ARCHIVE_NEWEST = "confluentinc-kafka-connect-replicator"
      + "-4.1.0.zip";
  /**
   * Reported by the installable as its component dir, and the entry appended to plugin.path when
   * worker configs are updated.
   */
  private static final String COMPONENT_DIR = "/usr/jdoe/plugins";
  /**
   * Folder expected under COMPONENT_DIR after unzip, and the name the list stubs report as already
   * installed.
   */
  private static final String REPLICATOR_INSTALLED_NAME = "confluentinc-kafka-connect-replicator";
  private static final String LOCAL_COMPONENTS_PATH = "/usr/jdoe/downloads/";
  /**
   * Expected createTmpDir prefix; the stub accepts any string, so only the verify calls pin this
   * value.
   */
  private static final String TMP_DIR_PREFIX = "confluent-hub-tmp";
  private static final String WORKER_CONFIG = "/opt/cp/etc/connect.properties";
  private static final String PLUGIN_PATH_CONFIG = "plugin.path";
  /**
   * Mocks and manifests rebuilt by setup before each test, so stubs added in one test never leak
   * into another.
   */
  private Installable installable;
  private Storage storage;
  private Repository repository;
  private ConfluentHubController controller;
  private PluginManifest newestManifest;
  private PluginManifest oldestManifest;
  private PluginManifest newestLocalManifest;

  @Before
  public void setup() throws IOException, URISyntaxException {
    Properties workerProps = new Properties();
    workerProps.setProperty(PLUGIN_PATH_CONFIG, COMPONENT_DIR);
    installable = mockInstallable(Collections.singletonList(WORKER_CONFIG), COMPONENT_DIR);
    List<String> pluginPath = new ArrayList<>();
    pluginPath.add("/dir1");
    // The single "/dir1" entry is what getPropertyValues returns unless a test restubs it.
    storage = mockStorage(WORKER_CONFIG, PLUGIN_PATH_CONFIG, pluginPath);
    repository = mockRepository();
    controller = new ConfluentHubController(storage, repository);
  }

  /**
   * Any getManifest path other than the three stubbed returns null from the mock. Both archive
   * URIs yield the same mock stream, whose bytes are never read because verifiedCopy is stubbed.
   */
  private Repository mockRepository() throws IOException, URISyntaxException {
    Repository repositoryMock = mock(Repository.class);

    newestManifest =
        PluginManifest.fromJson(this.getClass().getResourceAsStream(REPLICATOR_MANIFEST_NEWEST));

    oldestManifest =
        PluginManifest.fromJson(this.getClass().getResourceAsStream(REPLICATOR_MANIFEST_OLDEST));

    newestLocalManifest =
        PluginManifest.fromJson(
            this.getClass().getResourceAsStream(REPLICATOR_MANIFEST_NEWEST_LOCAL));

    when(repositoryMock.getManifest(REPLICATOR_NEWEST_VERSION_REST)).thenReturn(newestManifest);
    when(repositoryMock.getManifest(REPLICATOR_OLDEST_VERSION_REST)).thenReturn(oldestManifest);
    when(repositoryMock.getManifest(REPLICATOR_LATEST_VERSION_REST)).thenReturn(newestManifest);
    InputStream mockIs = mock(InputStream.class);
    when(
      repositoryMock.getArchiveContent(
          new URI(ARCHIVES_URL + REPLICATOR_ARCHIVE_OLDEST_REST)))
        .thenReturn(mockIs);
    when(repositoryMock.getArchiveContent(
      new URI(ARCHIVES_URL + REPLICATOR_ARCHIVE_NEWEST_REST)))
        .thenReturn(mockIs);
    return repositoryMock;
  }

  private Storage mockStorage(String configPath, String key, List<String> values) {
    Storage storageMock = mock(Storage.class);
    // Every temp dir request returns the same fixed File, which keeps the temp paths in the verify
    // calls predictable.
    when(storageMock.createTmpDir(anyString())).thenReturn(new File(getGetTmpDirName()));
    doNothing().when(storageMock).verifiedCopy(isA(InputStream.class),
        isA(String.class), isA(PluginArchive.class));
    doNothing().when(storageMock).updateConfig(eq(configPath), eq(key),
        eq(values));
    when(storageMock.getPropertyValues(eq(configPath), eq(key))).thenReturn(values);
    return storageMock;
  }

  /**
   * The license acceptance function returns true for any license, so installs are not blocked by a
   * license prompt. getForce is not stubbed here; tests whose list stub reports an existing
   * install stub it themselves.
   */
  private Installable mockInstallable(List<String> workerConfig, String componentDir) {
    Installable installableMock = mock(Installable.class);
    when(installableMock.getWorkerConfigs()).thenReturn(workerConfig);
    when(installableMock.getComponentDir()).thenReturn(componentDir);
    Function<PluginLicense, Boolean> licenseAcceptanceMock = mock(Function.class);
    when(licenseAcceptanceMock.apply(isA(PluginLicense.class))).thenReturn(true);
    when(installableMock.getLicenseAcceptedConfirmation()).thenReturn(licenseAcceptanceMock);
    return installableMock;
  }

  /**
   * For example "/tmp/ConfluentHubControllerTest", since the class sits in the default package.
   */
  private String getGetTmpDirName() {
    return "/tmp/" + getClass().getName();
  }

  @Test
  public void installLatestFromHubTest() throws URISyntaxException {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_LATEST_VERSION);
    // Other exists calls return false by mock default, so the coordinate string is not taken for a
    // local file.
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);

    ExitCode exitCode = controller.handle(installable);

    assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);
    // The controller first checks the component string as a possible local path before going to
    // the repository.
    verify(storage).exists(REPLICATOR_COMPONENT_HUB_LATEST_VERSION);
    verify(repository).getManifest(REPLICATOR_LATEST_VERSION_REST);
    // The default list stub does nothing, so no existing install is reported and the download goes
    // ahead.
    verify(storage).list(eq(COMPONENT_DIR), isA(InstallationTypeConsumer.class), eq
        (false));
    verify(repository).getArchiveContent(new URI(ARCHIVES_URL + REPLICATOR_ARCHIVE_NEWEST_REST));
    // On Unix this is
    // "/tmp/ConfluentHubControllerTest/confluentinc-kafka-connect-replicator-4.1.0.zip", copied
    // against the newest manifest's archive metadata.
    verify(storage).verifiedCopy(isA(InputStream.class),
        eq(getGetTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_NEWEST),
        eq(newestManifest.getArchive()));
    verify(storage).createDirectories(eq(COMPONENT_DIR));
    verify(storage).unzip(eq(new File(getGetTmpDirName() + File.separatorChar
        + REPLICATOR_ARCHIVE_NEWEST)), eq(new File(COMPONENT_DIR + File.separatorChar +
        REPLICATOR_INSTALLED_NAME)));
    // The shared temp dir must be removed once the archive is unpacked.
    verify(storage).delete(eq(getGetTmpDirName()));
  }

  @Test
  public void doInstallFromLocalTest() {
    String localComponentName = LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST;
    // exists returning true for the archive path sends handle down the local-install route, so no
    // repository stub is needed.
    when(storage.exists(eq(localComponentName))).thenReturn(true);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);

    // The manifest is read from inside the temp dir, at the path NamingUtils derives from it.
    when(storage.loadManifest(eq(NamingUtils.getManifestPath(getGetTmpDirName()))))
        .thenReturn(newestLocalManifest);
    when(installable.getComponent()).thenReturn(localComponentName);

    ExitCode exitCode = controller.handle(installable);

    assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);
    verify(storage).exists(eq(LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST));
    verify(storage).createTmpDir(eq(TMP_DIR_PREFIX));
    // The local archive is unzipped twice: first into the temp dir so its manifest can be read,
    // then into the component folder verified below.
    verify(storage).unzip(
        eq(new File(LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST)),
        eq(new File(getGetTmpDirName())));
    // The temp dir is deleted once the manifest is loaded; the second unzip reads from the
    // original archive, not from the temp copy.
    verify(storage).loadManifest(eq(NamingUtils.getManifestPath(getGetTmpDirName())));
    verify(storage).delete(eq(getGetTmpDirName()));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class),
        eq(false));
    verify(storage).unzip(eq(new File(LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST)),
        eq(new File(COMPONENT_DIR + File.separatorChar +
        REPLICATOR_INSTALLED_NAME)));
  }

  @Test
  public void pluginPathFromWorkerConfigTest() throws URISyntaxException {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);

    ExitCode exitCode = controller.handle(installable);

    assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);
    verify(storage).exists(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    // Checks that the path derived from the plugin id matches the versioned path the repository
    // stub answers.
    verify(repository).getManifest(NamingUtils.getPathForComponent(newestManifest.getPluginId()));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));
    verify(repository).getArchiveContent(eq(new URI(ARCHIVES_URL + REPLICATOR_ARCHIVE_NEWEST_REST)));
    verify(storage).verifiedCopy(isA(InputStream.class),
        eq(getGetTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_NEWEST),
        eq(newestManifest.getArchive()));
    verify(storage).createDirectories(eq(COMPONENT_DIR));
    verify(storage).unzip(eq(new File(getGetTmpDirName() + File.separatorChar +
        REPLICATOR_ARCHIVE_NEWEST)), eq(new File(COMPONENT_DIR + File.separatorChar +
        REPLICATOR_INSTALLED_NAME)));
    verify(storage).delete(eq(getGetTmpDirName()));
  }

  @Test
  public void installExistingNoForce() {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    // Force predicate that always refuses, so an existing install must stop the run.
    when(installable.getForce()).thenReturn(s -> false);

    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    // The list stub feeds the consumer the installed folder path, making the controller see the
    // component as already present.
    doAnswer(invocationOnMock -> {
          Consumer consumer = invocationOnMock.getArgument(1);
          consumer.accept(Paths.get(COMPONENT_DIR, "confluentinc-kafka-connect-replicator"));
          return null;
        }
    ).when(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));

    ExitCode exitCode = controller.handle(installable);

    // No download, unzip or temp dir calls are verified, since the run ends at the
    // existing-install check.
    assertEquals(ExitCode.ALREADY_INSTALLED, exitCode);
    verify(storage).exists(eq(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION));
    verify(repository).getManifest(eq(NamingUtils.getPathForComponent(newestManifest.getPluginId()
    )));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));
  }

  @Test
  public void installExistingForce() throws URISyntaxException {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_OLDEST_VERSION);
    // Force predicate that always allows, so the existing folder is replaced instead of ending the
    // run.
    when(installable.getForce()).thenReturn(s -> true);

    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    doAnswer(invocationOnMock -> {
          Consumer consumer = invocationOnMock.getArgument(1);
          consumer.accept(Paths.get(COMPONENT_DIR, "confluentinc-kafka-connect-replicator"));
          return null;
        }
    ).when(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));

    ExitCode exitCode = controller.handle(installable);

    assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);
    verify(storage).exists(eq(REPLICATOR_COMPONENT_HUB_OLDEST_VERSION));
    verify(repository).getManifest(
        eq(NamingUtils.getPathForComponent(oldestManifest.getPluginId())));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));
    // The old install folder is deleted before the fresh archive is downloaded; delete is verified
    // twice here, once for this folder and once for the temp dir.
    verify(storage).delete(eq(NamingUtils.getInstallToComponentFolder(COMPONENT_DIR,
        oldestManifest)));
    verify(storage).createTmpDir(eq(TMP_DIR_PREFIX));
    verify(repository).getArchiveContent(eq(
        new URI(ARCHIVES_URL + REPLICATOR_ARCHIVE_OLDEST_REST)));
    verify(storage).verifiedCopy(isA(InputStream.class),
        eq(getGetTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_OLDEST),
        eq(oldestManifest.getArchive()));
    verify(storage).createDirectories(eq(COMPONENT_DIR));
    verify(storage).unzip(eq(new File(getGetTmpDirName() + File.separatorChar +
        REPLICATOR_ARCHIVE_OLDEST)),
        eq(new File(COMPONENT_DIR + File.separatorChar + REPLICATOR_INSTALLED_NAME)));
    verify(storage).delete(eq(getGetTmpDirName()));
  }

  @Test
  public void doUpdateWorkerConfigsAppendTest() {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    when(installable.getForce()).thenReturn(s -> true);

    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);

    List<String> existingConfigs = new ArrayList<>();
    existingConfigs.add("/usr/custom/location1");
    existingConfigs.add("/usr/custom/location2");
    // A fresh copy is returned so that changes the controller makes to that list leave
    // existingConfigs intact for building the expected value.
    when(storage.getPropertyValues(eq(WORKER_CONFIG), eq(PLUGIN_PATH_CONFIG))).thenReturn(new
        ArrayList<>(existingConfigs));

    ExitCode exitCode = controller.handle(installable);

    assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);
    List<String> updatedConfigs = new ArrayList<>(existingConfigs);
    // Expected list: "/usr/custom/location1", "/usr/custom/location2", then COMPONENT_DIR; List
    // equality is ordered, so the new entry must be appended at the end.
    updatedConfigs.add(COMPONENT_DIR);
    verify(storage).updateConfig(eq(WORKER_CONFIG), eq(PLUGIN_PATH_CONFIG), eq
        (updatedConfigs));
  }
}
