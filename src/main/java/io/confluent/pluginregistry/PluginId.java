package io.confluent.pluginregistry;

/**
 * A component's coordinates on the hub: owner/name:version.
 */
public record PluginId(String owner, String name, String version) {
}
