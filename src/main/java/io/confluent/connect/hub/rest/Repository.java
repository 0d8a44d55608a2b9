/*
 * Fetches manifests with HttpURLConnection from the base URL plus a path such as
 * /api/plugins/owner/name, and opens archive URLs taken from manifests as streams.
 */
package io.confluent.connect.hub.rest;

import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * The hub over HTTP: component manifests under its base URL, and archives wherever their
 * manifests say.
 */
public class Repository {

  private final String baseUrl;

  public Repository(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public PluginManifest getManifest(String path) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
      // A 404 gets its own message; the exception thrown here isn't an IOException, so the catch
      // below leaves it as it is.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        throw new ConfluentHubClientException("Component not found on the hub: " + path);
      }
      try (InputStream in = connection.getInputStream()) {
        return PluginManifest.fromJson(in);
      }
    } catch (IOException e) {
      throw new ConfluentHubClientException("Unable to reach the hub at " + baseUrl + ": " + e, e);
    }
  }

  public InputStream getArchiveContent(URI uri) {
    try {
      // The caller owns the returned stream, and verifiedCopy closes it.
      return uri.toURL().openStream();
    } catch (IOException e) {
      throw new ConfluentHubClientException("Unable to download " + uri + ": " + e, e);
    }
  }
}
