package io.confluent.pluginregistry.rest.entities;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.pluginregistry.PluginId;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A component's manifest.json, as the hub serves it or as it lies at the root of its archive. A
 * local archive's own manifest has no archive.
 */
public record PluginManifest(String owner, String name, String version,
    List<PluginLicense> licenses, PluginArchive archive) {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  public static PluginManifest fromJson(InputStream in) {
    try {
      return MAPPER.readValue(in, PluginManifest.class);
    } catch (IOException e) {
      throw new ConfluentHubClientException("Unable to read the component's manifest: "
          + e.getMessage(), e);
    }
  }

  public PluginId getPluginId() {
    return new PluginId(owner, name, version);
  }

  public PluginArchive getArchive() {
    return archive;
  }

  public List<PluginLicense> getLicenses() {
    return licenses;
  }
}
