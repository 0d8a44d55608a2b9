/*
 * Exercises ConfluentHubStorage through its Storage interface against files in a temporary folder.
 * Before each test, setup builds a fresh folder holding an empty configs.properties, a nested
 * abc/xyz directory and a dummy.txt file, and tearDown deletes it afterwards. Property tests first
 * call writeConfigs to put one comma-joined plugin.path line in the config file, then read or
 * rewrite it through the storage object. Path tests compare parent lookups against paths built
 * from the same folder root.
 */
import io.confluent.connect.hub.io.ConfluentHubStorage;
import io.confluent.connect.hub.io.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfluentHubStorageTest {
  // Constants
  private static final String CONFIG_FILE_NAME = "configs.properties";
  private static final String DUMMY_FILE_NAME = "dummy.txt";
  private static final String PLUGIN_PATH_CONFIG = "plugin.path";
  private static final String ABC_DIR_NAME = "abc";
  private static final String XYZ_DIR_NAME = "xyz";

  private Storage storage;
  /**
   * setup replaces this with a new folder that it creates itself, and tearDown deletes that
   * folder.
   */
  @Rule
  public TemporaryFolder tempFolder;
  private String configFilePath;

  @Before
  public void setup() throws IOException {
    storage = new ConfluentHubStorage();

    tempFolder = new TemporaryFolder();
    tempFolder.create();
    // Built from the same root and name that newFile uses next, so the path points at the file
    // created below.
    configFilePath =
        tempFolder.getRoot().getAbsolutePath() + File.separatorChar + CONFIG_FILE_NAME;
    tempFolder.newFile(CONFIG_FILE_NAME);

    tempFolder.newFolder(ABC_DIR_NAME, XYZ_DIR_NAME);
    tempFolder.newFile(DUMMY_FILE_NAME);
  }

  @After
  public void tearDown() {
    tempFolder.delete();
  }

  @Test
  public void getPropertyValuesOneValueTest() throws IOException {
    String existingPath = "/some/directory/name1";
    // A single value gives the line plugin.path=/some/directory/name1, with no comma.
    writeConfigs(Collections.singletonList(existingPath));

    List<String> values = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);

    Assert.assertEquals(Collections.singletonList(existingPath), values);
  }

  @Test
  public void getPropertyValuesOneValueMutableTest() throws IOException {
    String existingPath = "/some/directory/name1";
    writeConfigs(Collections.singletonList(existingPath));

    List<String> values = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);
    String appendPath = "/some/directory/name2";
    // Passes only if the returned list accepts additions, so it cannot be a fixed-size or
    // unmodifiable list; the size goes from 1 to 2.
    values.add(appendPath);
    Assert.assertEquals(2, values.size());
  }

  @Test
  public void getPropertyValuesMultipleValueTest() throws IOException {
    String existingPath = "/some/directory/name1";
    String anotherExistingPath = "/some/directory/name2";
    List existingConfigs = new ArrayList();
    existingConfigs.add(existingPath);
    existingConfigs.add(anotherExistingPath);
    writeConfigs(existingConfigs);

    List<String> values = storage.getPropertyValues(configFilePath, PLUGIN_PATH_CONFIG);

    // The file line is plugin.path=/some/directory/name1,/some/directory/name2, so equality shows
    // the values are split on commas and kept in order.
    Assert.assertEquals(existingConfigs, values);
  }

  @Test
  public void updateConfigTest() throws IOException {
    String existingPath = "/some/directory/name1";
    String anotherExistingPath = "/some/directory/name2";
    List configs = new ArrayList();
    configs.add(existingPath);
    configs.add(anotherExistingPath);
    writeConfigs(configs);

    // Rewrites with the same two values already in the file, so the check below covers the written
    // format rather than a change of values.
    storage.updateConfig(configFilePath, PLUGIN_PATH_CONFIG, configs);

    InputStream is = new FileInputStream(configFilePath);
    List<String> configsFromFile = IOUtils.readLines(is, Charset.defaultCharset());
    is.close();
    // Only the first line is checked, and it must match exactly the key=comma-joined form that
    // writeConfigs produces.
    Assert.assertEquals(PLUGIN_PATH_CONFIG + "=" + StringUtils.join(configs, ","),
        configsFromFile.get(0));
  }

  /**
   * Overwrites the config file with one key=value line and no trailing newline, joining the values
   * with commas.
   */
  private void writeConfigs(List<String> values) throws IOException {
    FileWriter fw = new FileWriter(configFilePath);
    fw.write(PLUGIN_PATH_CONFIG + "=" + StringUtils.join(values, ","));
    fw.close();
  }

  @Test
  public void getParentDirectoryPathTest() {
    String abcDirPath = tempFolder.getRoot().getAbsolutePath() + File.separatorChar + ABC_DIR_NAME;
    String xyzDirPath = abcDirPath + File.separatorChar + XYZ_DIR_NAME;

    String parentDirectoryPath = storage.getParentDirectoryPath(xyzDirPath);

    // For a directory path, the expected result is its immediate parent, root/abc.
    Assert.assertEquals(abcDirPath, parentDirectoryPath);
  }

  @Test
  public void getParentDirectoryPathFileTest() {
    String parentDirectoryPath = storage.getParentDirectoryPath(
        tempFolder.getRoot().getAbsolutePath() + File.separatorChar + DUMMY_FILE_NAME);

    // For a file directly under the root, the expected result is the root's own parent, one level
    // above the file's containing directory.
    Assert.assertEquals(tempFolder.getRoot().getParent(), parentDirectoryPath);
  }

}
