/*
 * Tests how PlatformInspector finds installations and Kafka Connect worker configs, with no real
 * processes or files involved. Runtime is mocked, so the ps pipeline and each version command
 * return mocked processes. Storage is mocked, so only the paths a test stubs exist or have
 * parents. Each test sets the bin.abs.path and user.dir system properties, or sets environment
 * variables through the rule, and then builds an inspector. Config tests choose what the ps stdout
 * stream yields: either an immediate end of stream or one canned ps line fed through
 * ProcessOutputAnswer.
 */
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.Installation;
import io.confluent.connect.hub.platform.InstallationType;
import io.confluent.connect.hub.platform.PlatformInspector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.contrib.java.lang.system.EnvironmentVariables;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class PlatformInspectorTest {

  /**
   * Tests set this property to the absolute bin directory of the tool; archive tests map it to its
   * parent through the Storage stub.
   */
  private static final String BIN_ABS_PATH_OPTION_NAME = "bin.abs.path";
  private static final String USER_DIR_OPTION_NAME = "user.dir";

  /**
   * Standard config locations relative to an installation root; the archive test prefixes them
   * with the root, and the package tests use them as-is because the package root is "/".
   */
  private static final String STANDARD_DISTRIBUTED_CONFIG = "/etc/kafka/connect-distributed.properties";
  private static final String STANDARD_STANDALONE_CONFIG = "/etc/kafka/connect-standalone.properties";
  private static final String STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG = "/etc/schema-registry/connect-avro-standalone.properties";
  private static final String STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG = "/etc/schema-registry/connect-avro-distributed.properties";

  /**
   * TMPDIR, falling back to /tmp/, is where the archive test places the file naming the current
   * run directory; that directory holds connect/connect.properties.
   */
  private static final String TMPDIR_ENV_VAR = "TMPDIR";
  private static final String TEMP_DIR_DEFAULT = "/tmp/";
  private static final String CONFLUENT_CURRENT_PROPERTIES_FILE_NAME = "confluent.current";
  private static final String ARCHIVE_CONFLUENT_CURRENT_CONFIG = "/connect/connect.properties";

  /**
   * Keeps ps lines for distributed or standalone Connect workers and drops the grep itself; the
   * trailing test makes the exit status that of ps rather than of grep, which would fail when
   * nothing matches. setup stubs exec for this exact array, so a change to the inspector's command
   * must be copied here, or exec returns null.
   */
  public static final String PS_COMMAND =
          "ps ax| grep -E \"org.apache.kafka.connect.cli.Connect(Distributed|Standalone)\" "
                  + "| grep -v grep; test ${PIPESTATUS[0]} -eq 0";

  /**
   * Tests stub this path to exist; it is the config path expected back from a running process.
   */
  private static final String WORKER_CONFIG =
          "/var/folders/00/XXX/T/confluent.mCb8hE1T/connect/connect.properties";

  /**
   * A second config path on the same command line; tests stub it to exist but still expect only
   * the worker config to be reported.
   */
  private static final String REPLICATOR_CONFIG =
          "/Users/sampleuser/artifacts/confluent-5.0.0-SNAPSHOT/" +
                  "etc/kafka-connect-replicator/replicator-connect-standalone.properties";

  /**
   * One ps ax line: PID 52305 in the first column, then tty, state, CPU time and the java command.
   * It ends with the main class and a space so config paths can be appended; the expected label
   * "Used by Connect process with PID 52305" comes from that first column.
   */
  private static final String PS_OUTPUT_BASE = "52305 s006  S      1:08.51 java "
          + "-Xms256M -Xmx2G -server -XX:+UseG1GC -XX:MaxGCPauseMillis=20 "
          + "-XX:InitiatingHeapOccupancyPercent=35 -XX:+ExplicitGCInvokesConcurrent "
          + "-Djava.awt.headless=true -Dcom.sun.management.jmxremote "
          + "-Dcom.sun.management.jmxremote.authenticate=false "
          + "-Dcom.sun.management.jmxremote.ssl=false "
          + "-Dkafka.logs.dir=/var/folders/00/XXX/T/confluent.mCb8hE1T/connect/logs "
          + "-cp /Users/sampleuser/confluent-platform/share/java/kafka/*: "
          + "/Users/sampleuser/confluent-platform/share/java/confluent-common/*: "
          + "/Users/sampleuser/confluent-platform/share/java/kafka-serde-tools/*: "
          + "/Users/sampleuser/confluent-platform/share/java/monitoring-interceptors/*: "
          + "/Users/sampleuser/confluent-platform/bin/../share/java/kafka/*: "
          + "/Users/sampleuser/confluent-platform/bin/../share/java/confluent-support-metrics/*: "
          + "/usr/share/java/confluent-support-metrics/* "
          + "org.apache.kafka.connect.cli.ConnectDistributed ";

  private static final String PS_OUTPUT_ONE_CONFIG = PS_OUTPUT_BASE + WORKER_CONFIG;

  private static final String PS_OUTPUT_MULTIPLE_CONFIGS =
          PS_OUTPUT_BASE + WORKER_CONFIG + " " + REPLICATOR_CONFIG;

  /**
   * Puts the -daemon flag between the main class and the configs; the daemon test expects the same
   * single result as without it.
   */
  private static final String PS_OUTPUT_MULTIPLE_CONFIGS_DAEMON =
          PS_OUTPUT_BASE + "-daemon " + WORKER_CONFIG + " " + REPLICATOR_CONFIG;

  /**
   * Rebuilt in setup before each test, so stubs added by one test do not reach the next.
   */
  private Runtime runtimeMock;
  private Process processMock;
  private InputStream processStdoutMock;

  /**
   * Sets environment variables for one test and restores them afterwards, which keeps
   * CONFLUENT_HOME from leaking into other tests.
   */
  @Rule
  public EnvironmentVariables envVars = new EnvironmentVariables();

  @Before
  public void setup() throws IOException {
    runtimeMock = mock(Runtime.class);
    processMock = mock(Process.class);
    // Exit value 0 makes the ps run look successful.
    when(processMock.exitValue()).thenReturn(0);

    processStdoutMock = mock(InputStream.class);
    when(processMock.getInputStream()).thenReturn(processStdoutMock);

    // Only this exact argument array is stubbed; any other command returns null unless a test
    // stubs it too.
    when(runtimeMock.exec(eq(new String[]{"/bin/bash", "-c", PS_COMMAND})))
            .thenReturn(processMock);
  }

  @Test
  public void testDetectConfigsArchiveNoProcesses() throws IOException {
    Storage storageMock = mock(Storage.class);
    String binAbsPathParent = "/path/to/extracted/archive/confluent-X.Y.Z-SNAPSHOT";
    String binAbsPath = binAbsPathParent + "/bin";

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    Installation installation =
            new Installation(InstallationType.ARCHIVE, binAbsPathParent);

    when(storageMock.getParentDirectoryPath(eq(binAbsPath))).
            thenReturn(binAbsPathParent);

    when(storageMock
            .exists(eq(binAbsPathParent + STANDARD_DISTRIBUTED_CONFIG))).thenReturn(true);

    when(storageMock
            .exists(eq(binAbsPathParent + STANDARD_STANDALONE_CONFIG))).thenReturn(true);

    when(storageMock.exists(eq(binAbsPathParent + STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG)))
            .thenReturn(true);

    when(storageMock.exists(eq(binAbsPathParent + STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG)))
            .thenReturn(true);

    // Offset 0 and any length match the inspector's reads; returning -1 at once makes stdout
    // empty, so no running worker is found.
    doAnswer(invocation -> -1)
            .when(processStdoutMock)
            .read(any(byte[].class), eq(0), isA(Integer.class));

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    // Uses the same TMPDIR fallback as the inspector path it exercises, so the stubs match
    // whatever the build machine sets. With TMPDIR unset, currentPath is /tmp/confluent.current
    // and the config is /tmp/confluent.XXX/connect/connect.properties.
    String tempDir = getEnvVar(TMPDIR_ENV_VAR, TEMP_DIR_DEFAULT);

    String currentPath = tempDir + CONFLUENT_CURRENT_PROPERTIES_FILE_NAME;
    String currentName = "confluent.XXX";
    String currentConfigPath = tempDir + currentName + ARCHIVE_CONFLUENT_CURRENT_CONFIG;

    when(storageMock.exists(currentPath)).thenReturn(true);
    // The file's single line holds the absolute path of the current run directory, not just its
    // name.
    when(storageMock.readLines(currentPath)).thenReturn(Collections.singletonList(tempDir + currentName));
    when(storageMock.exists(tempDir + currentName)).thenReturn(true);
    when(storageMock.exists(currentConfigPath)).thenReturn(true);

    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    assertEquals(5, detectedConfigs.size());
  }

  @Test
  public void testDetectConfigsPackageNoProcesses() throws IOException {
    Storage storageMock = mock(Storage.class);
    String binAbsPath = "/usr/bin";
    Installation installation =
            new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock
            .exists(eq("/etc/kafka/connect-standalone.properties"))).thenReturn(true);

    when(storageMock
            .exists(eq("/etc/kafka/connect-distributed.properties"))).thenReturn(true);

    when(storageMock
            .exists(eq("/etc/schema-registry/connect-avro-standalone.properties"))).thenReturn(true);

    when(storageMock
            .exists(eq("/etc/schema-registry/connect-avro-distributed.properties"))).thenReturn(true);

    doAnswer(invocation -> -1)
            .when(processStdoutMock)
            .read(any(byte[].class), eq(0), isA(Integer.class));

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    doAnswer(invocation -> -1)
            .when(processStdoutMock)
            .read(any(byte[].class), eq(0), isA(Integer.class));

    assertEquals(4, detectedConfigs.size());
  }


  @Test
  public void testDetectConfigsPackageProcessesOnlyOneConfig() throws Exception {
    Storage storageMock = mock(Storage.class);
    String binAbsPath = "/usr/bin";
    Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock
            .exists(eq(WORKER_CONFIG))).thenReturn(true);

    // A fresh answer yields the ps line on the first read and -1 after it, so the inspector sees
    // exactly one process.
    doAnswer(new ProcessOutputAnswer(PS_OUTPUT_ONE_CONFIG.getBytes(StandardCharsets.UTF_8.name())))
            .when(processStdoutMock)
            .read(any(byte[].class), eq(0), isA(Integer.class));

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    assertEquals(1, detectedConfigs.size());

    // Confirms the inspector waits for the ps process to finish.
    verify(processMock).waitFor();
  }

  @Test
  public void testDetectConfigsPackageProcessesOnlyMultipleConfigs() throws Exception {
    Storage storageMock = mock(Storage.class);
    String binAbsPath = "/usr/bin";
    Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock
            .exists(eq(WORKER_CONFIG))).thenReturn(true);

    when(storageMock
            .exists(eq(REPLICATOR_CONFIG))).thenReturn(true);

    doAnswer(new ProcessOutputAnswer(PS_OUTPUT_MULTIPLE_CONFIGS
            .getBytes(StandardCharsets.UTF_8.name())))
            .when(processStdoutMock)
            .read(any(byte[].class), eq(0), isA(Integer.class));

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    // Both paths exist, yet only one pair is expected: the worker config right after the main
    // class, labelled with the PID.
    assertEquals(1, detectedConfigs.size());
    assertEquals(
            "Used by Connect process with PID 52305",
            detectedConfigs.get(0).getLeft());
    assertEquals(
            WORKER_CONFIG,
            detectedConfigs.get(0).getRight());

    verify(processMock).waitFor();
  }

  @Test
  public void testDetectInstallationsDefaultOnlyArchive() throws IOException {
    Storage storageMock = mock(Storage.class);

    String binAbsPathParent = "/path/to/extracted/archive/confluent-X.Y.Z-SNAPSHOT";
    String binAbsPath = binAbsPathParent + "/bin";

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    Installation expectedInstallation =
            new Installation(InstallationType.ARCHIVE, binAbsPathParent);

    when(storageMock.getParentDirectoryPath(eq(binAbsPath)))
            .thenReturn(binAbsPathParent);

    Process versionProcessMock = mock(Process.class);

    // Built from the root plus /bin, so it has to match the parent returned by the Storage stub
    // above.
    when(runtimeMock
            .exec(eq(new String[]{"/bin/bash", "-c", binAbsPathParent + "/bin/confluent version"})))
            .thenReturn(versionProcessMock);

    when(versionProcessMock.exitValue()).thenReturn(0);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    Pair<Installation, String> installation = inspector.detectInstallation();

    assertEquals(expectedInstallation.getInstallationPath(), installation.getKey().getInstallationPath());
    assertEquals(expectedInstallation.getInstallationType(), installation.getKey().getInstallationType());
  }

  @Test
  public void testDetectInstallationsDefaultOnlyPackage() {
    Storage storageMock = mock(Storage.class);

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, "/usr/bin");

    Installation expectedInstallation =
            new Installation(InstallationType.PACKAGE, "/");

    when(storageMock.exists("/usr/bin/connect-distributed"))
            .thenReturn(true);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    Pair<Installation, String> installation = inspector.detectInstallation();

    assertEquals(expectedInstallation.getInstallationPath(), installation.getKey().getInstallationPath());
    assertEquals(expectedInstallation.getInstallationType(), installation.getKey().getInstallationType());
  }

  @Test(expected = ConfluentHubClientException.class)
  public void testDetectInstallationsDefaultNoInstallation() {
    Storage storageMock = mock(Storage.class);

    String binAbsPathParent = "/some/random/dir/no/installation/of/cp";
    String binAbsPath = binAbsPathParent + "/bin";

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock.getParentDirectoryPath(eq(binAbsPath)))
            .thenReturn(binAbsPathParent);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    inspector.detectInstallation();
  }

  @Test
  public void testDetectInstallationsCurrentDir() throws IOException {
    Storage storageMock = mock(Storage.class);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    String binAbsPath = "/usr/bin";
    String currentDir = "/current/dir";
    String archiveVersionCommand = currentDir + "/bin/confluent version";

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    // The working directory is treated as an archive root when its bin version command exits 0;
    // /usr/bin/connect-distributed is not stubbed, so no package install is added.
    System.setProperty(USER_DIR_OPTION_NAME, currentDir);

    Process versionProcessMock = mock(Process.class);
    when(runtimeMock.exec(eq(new String[]{"/bin/bash", "-c", archiveVersionCommand})))
            .thenReturn(versionProcessMock);
    when(versionProcessMock.exitValue()).thenReturn(0);

    List<Pair<Installation, String>> installations = inspector.detectInstallations();

    assertEquals(1, installations.size());

    Installation currentDirInstallation =
            new Installation(InstallationType.ARCHIVE, currentDir);

    assertEquals(currentDirInstallation.getInstallationPath(), installations.get(0).getKey().getInstallationPath());
    assertEquals(currentDirInstallation.getInstallationType(), installations.get(0).getKey().getInstallationType());

  }

  @Test
  public void testDetectInstallationsPackage() {
    Storage storageMock = mock(Storage.class);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    String binAbsPath = "/usr/bin";

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock.exists("/usr/bin/connect-distributed"))
            .thenReturn(true);

    List<Pair<Installation, String>> installations = inspector.detectInstallations();

    // The package install that holds this tool is listed once.
    assertEquals(1, installations.size());

    Installation packageInstallation =
            new Installation(InstallationType.PACKAGE, "/");

    assertEquals(packageInstallation.getInstallationPath(), installations.get(0).getKey().getInstallationPath());
    assertEquals(packageInstallation.getInstallationType(), installations.get(0).getKey().getInstallationType());
  }

  @Test
  public void testDetectInstallationsConfluentHome() throws IOException {
    Storage storageMock = mock(Storage.class);

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    String binAbsPath = "/usr/bin";

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    String confluentHomeValue = "/path/to/extracted/archive/confluent-A.B.C-SNAPSHOT";
    String archiveVersionCommand = confluentHomeValue + "/bin/confluent version";

    // The rule restores this variable after the test; the archive found under it is expected as
    // the single installation.
    envVars.set("CONFLUENT_HOME", confluentHomeValue);

    Process versionProcessMock = mock(Process.class);
    when(runtimeMock.exec(eq(new String[]{"/bin/bash", "-c", archiveVersionCommand})))
            .thenReturn(versionProcessMock);
    when(versionProcessMock.exitValue()).thenReturn(0);

    List<Pair<Installation, String>> installations = inspector.detectInstallations();

    assertEquals(1, installations.size());

    Installation confluentHomeInstallation =
            new Installation(InstallationType.ARCHIVE, confluentHomeValue);

    assertEquals(confluentHomeInstallation.getInstallationPath(), installations.get(0).getKey().getInstallationPath());
    assertEquals(confluentHomeInstallation.getInstallationType(), installations.get(0).getKey().getInstallationType());
  }

  @Test
  public void testDetectConfigsPackageProcessesOnlyMultipleConfigsDaemon() throws Exception {
    Storage storageMock = mock(Storage.class);
    String binAbsPath = "/usr/bin";
    Installation installation = new Installation(InstallationType.PACKAGE, "/");

    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);

    when(storageMock
            .exists(eq(WORKER_CONFIG))).thenReturn(true);

    when(storageMock
            .exists(eq(REPLICATOR_CONFIG))).thenReturn(true);

    doAnswer(new ProcessOutputAnswer(PS_OUTPUT_MULTIPLE_CONFIGS_DAEMON
            .getBytes(StandardCharsets.UTF_8.name())))
            .when(processStdoutMock)
            .read(any(byte[].class), eq(0), isA(Integer.class));

    PlatformInspector inspector = new PlatformInspector(storageMock, runtimeMock);

    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs(installation);

    assertEquals(1, detectedConfigs.size());
    assertEquals(
            "Used by Connect process with PID 52305",
            detectedConfigs.get(0).getLeft());
    assertEquals(
            WORKER_CONFIG,
            detectedConfigs.get(0).getRight());

    verify(processMock).waitFor();
  }

  /**
   * Treats an unset or empty variable as missing, so TMPDIR="" still gives /tmp/.
   */
  private String getEnvVar(String envVar, String defaultValue) {
    String value = System.getenv(envVar);

    value = (value == null || value.isEmpty()) ? defaultValue : value;

    return value;
  }


  // doAnswer does not support writing to buffers, use this class instead
  private class ProcessOutputAnswer implements Answer {

    /**
     * The whole canned ps output, handed back in a single read.
     */
    private final byte[] bytes;

    public ProcessOutputAnswer(byte[] bytes) {
      this.bytes = bytes;
    }

    /**
     * Starts false; each doAnswer gets a new instance, so every test begins before end of stream.
     */
    public boolean endOfStream;

    @Override
    public Object answer(InvocationOnMock invocation) {
      byte[] buffer = invocation.getArgument(0);

      if (!endOfStream) {
        // With PS_OUTPUT_ONE_CONFIG this copies the full line in one go, so the inspector's first
        // read returns its byte length.
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        endOfStream = true;

        return bytes.length;
      } else {
        // Reports end of stream, just as a process with nothing left on stdout would.
        return -1;
      }
    }
  }
}
