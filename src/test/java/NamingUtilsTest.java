/*
 * Checks NamingUtils.parsePluginId on a well-formed owner/name:version string, on reversed
 * delimiters and on null; the last two expect ConfluentHubClientException.
 */
import io.confluent.connect.hub.exceptions.ConfluentHubClientException;
import io.confluent.connect.hub.utils.NamingUtils;
import io.confluent.pluginregistry.PluginId;

import org.junit.Assert;
import org.junit.Test;

public class NamingUtilsTest {

  @Test
  public void parsePluginIdTest() {

    PluginId pluginId = NamingUtils.parsePluginId("owner/component:0.99");
    // owner/component:0.99 yields the name component, the part between the slash and the colon.
    Assert.assertEquals(pluginId.name(), "component");
  }

  @Test(expected = ConfluentHubClientException.class)
  public void parsePluginIdTestWrongDelimitersOrder() {
    NamingUtils.parsePluginId("owner:component/0.99");
  }

  @Test(expected = ConfluentHubClientException.class)
  public void parsePluginIdTestNull() {
    NamingUtils.parsePluginId(null);
  }
}
