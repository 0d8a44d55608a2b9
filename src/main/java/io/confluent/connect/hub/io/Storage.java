package io.confluent.connect.hub.io;

import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Every file the tool reads or writes goes through here.
 */
public interface Storage {

  boolean exists(String path);

  File createTmpDir(String prefix);

  /**
   * Copies the stream, which it closes, to the path, and deletes the copy again when its SHA-1
   * is not the archive's.
   */
  void verifiedCopy(InputStream in, String path, PluginArchive archive);

  /**
   * Sets the key to the comma-joined values, keeping every other line of the file.
   */
  void updateConfig(String configPath, String key, List<String> values);

  /**
   * The key's comma-separated values, in a list that takes additions; empty when it is unset.
   */
  List<String> getPropertyValues(String configPath, String key);

  void list(String dir, Consumer<Path> consumer, boolean recursive);

  void createDirectories(String path);

  void unzip(File zip, File dir);

  void delete(String path);

  PluginManifest loadManifest(String path);

  /**
   * The parent of a directory, or for a file the parent of the directory holding it.
   */
  String getParentDirectoryPath(String path);

  List<String> readLines(String path);
}
