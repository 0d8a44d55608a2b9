/*
 * Mocks storage, repository and the install request, calls the controller's handle, and checks the
 * exit code together with which collaborators were left untouched. setup gives each test the same
 * component dir and an empty list of worker configs, and each test then sets its own component
 * string. In the license test the manifest comes from a classpath resource and the confirmation
 * answers false, so the install must stop before the archive is fetched or unzipped. In the
 * malformed test, the component must be rejected before the repository is called at all.
 */
import io.confluent.connect.hub.actions.ConfluentHubController;
import io.confluent.connect.hub.actions.Installable;
import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/**
 * Installs that stop before anything is fetched or written.
 */
public class ConfluentHubControllerFailuresTest {

  private final Storage storage = mock(Storage.class);
  private final Repository repository = mock(Repository.class);
  private final Installable installable = mock(Installable.class);

  @Before
  public void setup() {
    when(installable.getComponentDir()).thenReturn("/usr/jdoe/plugins");
    when(installable.getWorkerConfigs()).thenReturn(Collections.emptyList());
  }

  @Test
  public void refusedLicenseFetchesNothing() {
    when(installable.getComponent()).thenReturn("confluentinc/kafka-connect-replicator:4.1.0");
    // The confirmation ignores the license it is given and returns false, as a user who declines
    // would.
    when(installable.getLicenseAcceptedConfirmation()).thenReturn(license -> false);
    // This is the path the controller is expected to build from owner/name:version. Mockito
    // answers any other path with null rather than this manifest.
    when(repository.getManifest("/api/plugins/confluentinc/kafka-connect-replicator/versions/4.1.0"))
        .thenReturn(PluginManifest.fromJson(
            getClass().getResourceAsStream("kafka-connect-replicator-4.1.0.json")));

    assertEquals(ExitCode.LICENSE_NOT_ACCEPTED, new ConfluentHubController(storage, repository)
        .handle(installable));
    verify(repository, never()).getArchiveContent(any());
    verify(storage, never()).unzip(any(), any());
  }

  @Test
  public void malformedComponentFails() {
    // The ':' and '/' separators are swapped compared with owner/name:version, so parsing fails
    // and no request is made.
    when(installable.getComponent()).thenReturn("owner:component/0.99");

    assertEquals(ExitCode.FAILED, new ConfluentHubController(storage, repository)
        .handle(installable));
    verifyNoInteractions(repository);
  }
}
