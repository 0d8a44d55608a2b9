// Stand-in hub, for trying the tool on this machine: not the real hub. It serves the component
// zips of one folder on 127.0.0.1 only, each with its own manifest.json and an "archive" that
// points back here. Run: java -cp target/confluent-hub.jar stubs/HubServer.java PORT DIR
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.util.VersionUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Builds a map from URL path to body on each request: each zip's manifest at
 * /api/plugins/owner/name/versions/version, the zip itself at that path plus /archive, and at
 * /api/plugins/owner/name the manifest whose version Jackson's VersionUtil ranks highest. Any
 * other path gets 404 with no body.
 */
public class HubServer {

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    File dir = new File(args[1]);
    ObjectMapper mapper = new ObjectMapper();
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String baseUrl = "http://" + server.getAddress().getHostString() + ":" + port;
    server.createContext("/", exchange -> {
      // Read anew on each request: a path to the body served there.
      Map<String, byte[]> bodies = new HashMap<>();
      Map<String, Version> latest = new HashMap<>();
      for (File zip : dir.listFiles((folder, name) -> name.endsWith(".zip"))) {
        byte[] content = Files.readAllBytes(zip.toPath());
        ObjectNode manifest;
        try (ZipFile zipFile = new ZipFile(zip)) {
          manifest = (ObjectNode) mapper.readTree(
              zipFile.getInputStream(zipFile.getEntry("manifest.json")));
        }
        String component = "/api/plugins/" + manifest.get("owner").asText() + "/"
            + manifest.get("name").asText();
        String path = component + "/versions/" + manifest.get("version").asText();
        Version version = VersionUtil.parseVersion(manifest.get("version").asText(), "", "");
        manifest.putObject("archive").put("url", baseUrl + path + "/archive")
            .put("sha1", sha1(content));
        byte[] body = mapper.writeValueAsBytes(manifest);
        bodies.put(path, body);
        bodies.put(path + "/archive", content);
        if (!latest.containsKey(component) || version.compareTo(latest.get(component)) > 0) {
          latest.put(component, version);
          bodies.put(component, body);
        }
      }
      byte[] body = bodies.get(exchange.getRequestURI().getPath());
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    System.out.println("Stand-in hub at " + baseUrl + ", serving the zips in " + dir);
  }

  private static String sha1(byte[] content) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
