package io.confluent.pluginregistry.rest.entities;

import java.net.URI;

/**
 * Where a component's zip is downloaded from, and its expected SHA-1 in hex.
 */
public record PluginArchive(URI url, String sha1) {
}
