/*
 * Tests ClientMain and ClientSettings with no server running. propertiesDir writes the same
 * properties into each named file, pointing at a local port that was free a moment before, so a
 * getstatus call cannot connect. The tests check the failure message and the single run directory
 * it leaves, how property file names become system names, the defaults for pool size and timeout,
 * and the refusal of an unknown flag.
 */
package com.lanritec.belvarex.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestClientMain
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File propertiesDir(String... aFileNames) throws Exception
  {
    int port;
    // Binding port 0 gets a free port, and the socket closes at once, so nothing listens there
    // when the client calls.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    File dir = tmp.newFolder("props");
    for (String name : aFileNames)
    {
      String props = "pega.rest.server.url=http://localhost:" + port + "/prweb/PRRestService\n"
          + "pega.rest.username=admin\npega.rest.password=install\npega.rest.response.type=json\n"
          + "getstatus.operationName=export\ngetstatus.jobID=JOB-1\n";
      Files.write(new File(dir, name).toPath(), props.getBytes(StandardCharsets.UTF_8));
    }
    return dir;
  }

  @Test
  public void getStatusEndsAtTheRefusedConnection() throws Exception
  {
    File props = propertiesDir("prpcServiceUtils.properties");
    File out = new File(tmp.getRoot(), "out");
    try
    {
      // main throws BuildException instead of exiting when the operation fails, and the message
      // names the operation and the system.
      ClientMain.main(new String[] { "-action", "getstatus", "-propFileDir", props.getPath(),
          "-tempDir", tmp.newFolder("work").getPath(), "-artifactsDir", out.getPath() });
      fail("no server runs there");
    }
    catch (BuildException expected)
    {
      assertTrue(expected.getMessage(), expected.getMessage().startsWith("Operation GETSTATUS failed on DefaultSystem"));
    }
    // Even the failed call leaves exactly one run directory under artifactsDir, named with the
    // operation as prefix.
    String[] runs = out.list();
    assertEquals(1, runs.length);
    assertTrue(runs[0], runs[0].startsWith("GETSTATUS_"));
  }

  @Test
  public void eachPropertyFileIsASystemNamedByItsPrefix() throws Exception
  {
    // The two properties files give systems dev, from the prefix before the underscore, and
    // DefaultSystem; notes.txt gives none. The action GetStatus still resolves to GETSTATUS.
    ClientSettings settings = new ClientSettings(new String[] { "-action", "GetStatus", "-propFileDir",
        propertiesDir("dev_prpcServiceUtils.properties", "prpcServiceUtils.properties", "notes.txt").getPath(),
        "-poolSize", "0", "-artifactsDir", new File(tmp.getRoot(), "out").getPath() });
    List<String> names = new ArrayList<>();
    for (RequestParameters parameters : settings.getRequestParameters())
    {
      names.add(parameters.getSystemName());
    }
    // Sorted, so the check does not depend on the order in which the settings hand out systems.
    names.sort(null);
    assertEquals("[DefaultSystem, dev]", names.toString());
    assertEquals(PRPCOperation.GETSTATUS, settings.getCurrentOperation());
    // -poolSize 0 yields 5, and with no timeout flag the timeout is 300.
    assertEquals(5, settings.getThreadPoolSize());
    assertEquals(300, settings.getRequestTimeOut());
  }

  @Test(expected = IllegalArgumentException.class)
  public void anUnknownFlagIsRejected() throws Exception
  {
    // -propFile is not a flag the settings know, so the constructor throws
    // IllegalArgumentException.
    new ClientSettings(new String[] { "-action", "getstatus", "-propFile", "x" });
  }
}
