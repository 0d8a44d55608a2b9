/*
 * Implements Storage on the local file system with java.nio and commons-io. Every I/O step runs
 * inside io, which turns an IOException into a ConfluentHubClientException whose message starts
 * with "Unable to" and the action, so the controller can print it and end FAILED.
 */
package io.confluent.connect.hub.io;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Storage on the local file system. An IOException becomes a ConfluentHubClientException.
 */
public class ConfluentHubStorage implements Storage {

  private interface IoAction<T> {
    T run() throws IOException;
  }

  /**
   * Returns the action's result; the lambdas that have nothing to return give null.
   */
  private static <T> T io(String what, IoAction<T> action) {
    try {
      return action.run();
    } catch (IOException e) {
      throw new ConfluentHubClientException("Unable to " + what + ": " + e, e);
    }
  }

  @Override
  public boolean exists(String path) {
    return new File(path).exists();
  }

  @Override
  public File createTmpDir(String prefix) {
    return io("create a temporary directory", () -> Files.createTempDirectory(prefix).toFile());
  }

  @Override
  public void verifiedCopy(InputStream in, String path, PluginArchive archive) {
    MessageDigest sha1;
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new ConfluentHubClientException("SHA-1 is not available", e);
    }
    // The digest is updated as the bytes are copied, so the stream is read only once; closing the
    // digest stream also closes the given stream.
    io("download " + path, () -> {
      try (InputStream digested = new DigestInputStream(in, sha1)) {
        return Files.copy(digested, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
      }
    });
    String actual = HexFormat.of().formatHex(sha1.digest());
    // The hex is compared ignoring case, so an expected hash given in upper case still matches.
    if (!actual.equalsIgnoreCase(archive.sha1())) {
      delete(path);
      throw new ConfluentHubClientException("The downloaded archive's SHA-1 " + actual
          + " is not the expected " + archive.sha1());
    }
  }

  @Override
  public void updateConfig(String configPath, String key, List<String> values) {
    // The pattern must match the whole line, with the key at its start, optional spaces, and = or
    // : as separator: "  plugin.path : /a" matches, but "#plugin.path=/a" and "plugin.path.x=/a"
    // don't.
    Pattern keyLine = Pattern.compile("\\s*" + Pattern.quote(key) + "\\s*[=:].*");
    String newLine = key + "=" + String.join(",", values);
    List<String> lines = new ArrayList<>(readLines(configPath));
    // Each matching line becomes the new line, and when none matched it is appended; for example,
    // plugin.path=/a with values [/a, /b] is rewritten as plugin.path=/a,/b.
    lines.replaceAll(line -> keyLine.matcher(line).matches() ? newLine : line);
    if (!lines.contains(newLine)) {
      lines.add(newLine);
    }
    io("update " + configPath, () -> Files.write(Paths.get(configPath), lines));
  }

  @Override
  public List<String> getPropertyValues(String configPath, String key) {
    Properties properties = new Properties();
    io("read " + configPath, () -> {
      try (Reader reader = Files.newBufferedReader(Paths.get(configPath))) {
        properties.load(reader);
      }
      return null;
    });
    List<String> values = new ArrayList<>();
    // An unset key reads as empty, which splits into one blank that is dropped; "/a, ,/b" gives
    // [/a, /b]. The ArrayList lets the caller add to the result.
    for (String value : properties.getProperty(key, "").split(",")) {
      if (!value.trim().isEmpty()) {
        values.add(value.trim());
      }
    }
    return values;
  }

  @Override
  public void list(String dir, Consumer<Path> consumer, boolean recursive) {
    io("list " + dir, () -> {
      // Files.walk yields the start directory first, so skip(1) drops it and both modes give only
      // the entries below dir.
      try (Stream<Path> paths = recursive ? Files.walk(Paths.get(dir)).skip(1)
          : Files.list(Paths.get(dir))) {
        paths.forEach(consumer);
      }
      return null;
    });
  }

  @Override
  public void createDirectories(String path) {
    io("create " + path, () -> Files.createDirectories(Paths.get(path)));
  }

  @Override
  public void unzip(File zip, File dir) {
    io("unzip " + zip, () -> {
      try (ZipFile zipFile = new ZipFile(zip)) {
        for (ZipEntry entry : Collections.list(zipFile.entries())) {
          Path target = dir.toPath().resolve(entry.getName());
          if (entry.isDirectory()) {
            Files.createDirectories(target);
          } else {
            // Entries may come without their directory entries, so each file's parent is created
            // first; existing files are overwritten.
            Files.createDirectories(target.getParent());
            try (InputStream in = zipFile.getInputStream(entry)) {
              Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
      }
      return null;
    });
  }

  @Override
  public void delete(String path) {
    io("delete " + path, () -> {
      FileUtils.forceDelete(new File(path));
      return null;
    });
  }

  @Override
  public PluginManifest loadManifest(String path) {
    return io("read " + path, () -> {
      try (InputStream in = Files.newInputStream(Paths.get(path))) {
        return PluginManifest.fromJson(in);
      }
    });
  }

  @Override
  public String getParentDirectoryPath(String path) {
    File file = new File(path);
    // For example, the directory /opt/confluent/bin gives /opt/confluent, and so does the file
    // /opt/confluent/bin/confluent-hub.
    return (file.isDirectory() ? file : file.getParentFile()).getParent();
  }

  @Override
  public List<String> readLines(String path) {
    return io("read " + path, () -> Files.readAllLines(Paths.get(path)));
  }
}
