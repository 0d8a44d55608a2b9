package io.confluent.pluginregistry.rest.entities;

/**
 * A license that the user accepts before a component is installed.
 */
public record PluginLicense(String name, String url) {
}
