package io.confluent.connect.hub.platform;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Takes the entries of a component directory and notes one named as the component's folder.
 */
public class InstallationTypeConsumer implements Consumer<Path> {

  private final String componentFolderName;
  private boolean installed;

  public InstallationTypeConsumer(String componentFolderName) {
    this.componentFolderName = componentFolderName;
  }

  @Override
  public void accept(Path path) {
    installed |= componentFolderName.equals(path.getFileName().toString());
  }

  public boolean isInstalled() {
    return installed;
  }
}
