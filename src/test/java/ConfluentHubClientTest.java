/*
 * Builds a one-entry component zip and a worker config in a temporary folder, then runs the
 * command-line entry point with install arguments and a stdin that answers "y" to the license
 * prompt. The assertions check three things: the exit code, that the manifest lands under the
 * component dir in an owner-name folder, and that the config gains a plugin.path line for that dir
 * while its earlier lines stay in order.
 */
import io.confluent.connect.hub.cli.ConfluentHubClient;
import io.confluent.connect.hub.cli.ExitCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The command line installs a local zip with its options, accepting the license on stdin.
 */
public class ConfluentHubClientTest {

  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  public void installLocalZip() throws IOException {
    File zip = tempFolder.newFile("acme-sink-1.0.0.zip");
    // Try-with-resources closes the stream, which writes the zip's central directory before the
    // client opens the file. The owner and name in the manifest, acme and sink, give the acme-sink
    // folder asserted below.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("manifest.json"));
      out.write(("{\"owner\": \"acme\", \"name\": \"sink\", \"version\": \"1.0.0\", \"licenses\": "
          + "[{\"name\": \"Apache 2.0\", \"url\": \"https://licenses.example/apache\"}]}")
          .getBytes(StandardCharsets.UTF_8));
    }
    File config = tempFolder.newFile("connect.properties");
    // No plugin.path yet: the line is appended, and the others are kept.
    Files.write(config.toPath(), "# worker\ngroup.id=connect\n".getBytes(StandardCharsets.UTF_8));
    String componentDir = new File(tempFolder.getRoot(), "components").getPath();

    // The "y\n" bytes are passed as the input stream, so the license question is answered without
    // a console.
    ExitCode exitCode = ConfluentHubClient.run(new String[]{"install", zip.getPath(),
        "--component-dir", componentDir, "--worker-configs", config.getPath()},
        new ByteArrayInputStream("y\n".getBytes(StandardCharsets.UTF_8)));

    assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);
    assertTrue(new File(componentDir, "acme-sink/manifest.json").exists());
    // readAllLines drops line endings, so only line content is compared. The expected plugin.path
    // value is the same componentDir string given on the command line.
    assertEquals(Arrays.asList("# worker", "group.id=connect", "plugin.path=" + componentDir),
        Files.readAllLines(config.toPath()));
  }
}
