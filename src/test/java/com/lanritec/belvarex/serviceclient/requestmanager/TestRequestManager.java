/*
 * Checks that a request manager still takes work after a shutDown and a second initialize. The
 * settings come from command-line style arguments that name a getstatus action and folders under a
 * temporary root. One operation then runs through a REST service factory whose HTTP client uses
 * the settings' timeout.
 */
package com.lanritec.belvarex.serviceclient.requestmanager;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanritec.belvarex.serviceclient.ClientSettings;
import com.lanritec.belvarex.serviceclient.rest.HttpClientFactory;
import com.lanritec.belvarex.serviceclient.rest.RestServiceFactory;

public class TestRequestManager
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void requestsRunAgainAfterShutDownAndInitialize() throws Exception
  {
    File props = tmp.newFolder("props");
    // An empty properties file, so the settings find a file in the named folder but read no server
    // settings from it.
    new File(props, "prpcServiceUtils.properties").createNewFile();
    ClientSettings settings = new ClientSettings(new String[] { "-action", "getstatus", "-propFileDir", props.getPath(),
        "-tempDir", tmp.newFolder("work").getPath(), "-artifactsDir", new File(tmp.getRoot(), "out").getPath() });
    RequestManager manager = new RequestManager(settings);
    manager.initialize();
    manager.shutDown();
    manager.initialize();
    try
    {
      IServiceResponse response = manager.doOperation(settings.getCurrentOperation(), settings.getRequestParameters(),
          new RestServiceFactory(new HttpClientFactory(settings.getRequestTimeOut())));
      // The one request fails on its missing server settings, not on submission.
      assertEquals(1, response.failedList().size());
    }
    finally
    {
      manager.shutDown();
    }
  }
}
