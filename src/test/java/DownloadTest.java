/*
 * Checks two parts of the download path separately. The first test starts a JDK HTTP server on
 * loopback. It answers 200 with a classpath manifest for one exact path and 404 with no body for
 * any other, and a Repository pointed at it must read that manifest's version and throw
 * ConfluentHubClientException for a missing version. The second test feeds three bytes to
 * verifiedCopy with a SHA-1 of "00", which no 40-digit digest can equal, and expects the exception
 * with no file left at the target.
 */
import com.sun.net.httpserver.HttpServer;
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.io.ConfluentHubStorage;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.pluginregistry.rest.entities.PluginArchive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * A manifest read from a hub on loopback, and an archive whose SHA-1 does not match.
 */
public class DownloadTest {

  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  public void repositoryReadsManifestAndRejectsMissingComponent() throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      InputStream manifest = getClass().getResourceAsStream("kafka-connect-replicator-4.0.0.json");
      boolean found = exchange.getRequestURI().getPath()
          .equals("/api/plugins/confluentinc/kafka-connect-replicator/versions/4.0.0");
      // A length of 0 makes the body chunked, since the manifest size is not read up front. A
      // length of -1 sends the 404 headers with no body at all.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
      if (found) {
        IOUtils.copy(manifest, exchange.getResponseBody());
      }
      exchange.close();
    });
    server.start();
    try {
      // getAddress reports the port actually bound, which is how the client finds a server opened
      // on port 0.
      Repository repository = new Repository("http://" + server.getAddress().getHostString() + ":"
          + server.getAddress().getPort());
      assertEquals("4.0.0", repository.getManifest(
          "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.0.0")
          .getPluginId().version());
      try {
        repository.getManifest("/api/plugins/confluentinc/kafka-connect-replicator/versions/9.9");
        fail("a missing component must throw");
      } catch (ConfluentHubClientException expected) {
        // the hub answered 404
      }
    } finally {
      // Stopping in finally, with no delay, frees the port even when an assertion above fails.
      server.stop(0);
    }
  }

  @Test
  public void verifiedCopyWithWrongSha1LeavesNoFile() {
    File target = new File(tempFolder.getRoot(), "archive.zip");
    try {
      new ConfluentHubStorage().verifiedCopy(new ByteArrayInputStream(new byte[]{1, 2, 3}),
          target.getPath(), new PluginArchive(URI.create("http://hub.example/a.zip"), "00"));
      fail("a wrong SHA-1 must throw");
    } catch (ConfluentHubClientException expected) {
      // Only the exception and the absence of the target are checked, so a mismatch must not leave
      // a partial archive behind.
      assertFalse(target.exists());
    }
  }
}
