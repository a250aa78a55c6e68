/*
 * Starts the web start script as a separate process with the JMX agent on a fixed port, waits for
 * its HTTP port, then drives management bean operations over a remote JMX connection. It describes
 * a declarative rule and validates the conclusion cache before and after a property row is
 * withdrawn in the database. It also adds, lists, reports and clears an execution trigger for a
 * browser requestor. bean() finds a bean by name and report() finds a report file named in a
 * result. The database is loaded from the same SQL script before and after, so the withdrawn row
 * does not outlive the test.
 */
package com.lanritec.belvarex.priv.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The management beans as a JMX caller reaches them: the web start (bin/belvarex-web) with the
 * JVM's JMX agent on a local port registers the beans of the descriptors at the engine's start,
 * and the caller invokes their operations through the JDK's JMX connector.
 */
public class ManagementBeansJmxTest
{
  @Test
  public void aJmxCallerRunsTheOperationsOfTheRegisteredBeans() throws Exception {
    // the declare expression Data-Order.Total = .Price * .Quantity, as the declarative network's test has it
    LauncherRun.loadSql("src/test/resources/jobs/declare-postgres.sql");
    // Collects the process's output with errors merged in; it is deleted in the finally block.
    File log = File.createTempFile("web", ".log");
    ProcessBuilder pb = new ProcessBuilder("bin/belvarex-web", "--port", "18383", "--path", "/prweb")
        .redirectErrorStream(true).redirectOutput(log);
    // JDK_JAVA_OPTIONS is read by the java launcher, so the started JVM gets these options without
    // the script changing. The agent and its RMI registry share one port on the loopback host,
    // with authentication and SSL off, which the plain connect below relies on.
    pb.environment().put("JDK_JAVA_OPTIONS", "-Dcom.sun.management.jmxremote.port=18384 -Dcom.sun.management.jmxremote.rmi.port=18384"
        + " -Dcom.sun.management.jmxremote.host=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1"
        + " -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false");
    Process web = pb.start();
    try {
      // Polls once a second for up to five minutes and stops early if the process dies. The loop
      // does not fail on its own; the JMX connect below does if the server never came up.
      long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
      while (!LauncherRun.listening(18383) && web.isAlive() && System.currentTimeMillis() < end) {
        Thread.sleep(1000);
      }
      JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:18384/jmxrmi");
      try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
        MBeanServerConnection mbsc = connector.getMBeanServerConnection();
        // The domain query counts every bean registered from the descriptors; at least 40 are
        // expected.
        Set<ObjectName> beans = mbsc.queryNames(new ObjectName("com.lanritec.BelvaRex:*"), null);
        assertTrue(beans.toString(), beans.size() >= 40);

        // a declarative rule described under a rule-set list given as text
        String described = (String) mbsc.invoke(bean(mbsc, "DeclarativeRulesManagement"), "DescribeDeclarativeRule",
            new Object[] {"Data-Order", "Total", "[Pega-RULES:08-01-01]", "en_US"},
            new String[] {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"});
        // The rule-set list passed as bracketed text comes back as a RuleSetList element without
        // the brackets.
        assertTrue(described, described.contains("<RuleSetList>Pega-RULES:08-01-01</RuleSetList>"));
        assertTrue(described, described.contains("Code-Pega-DeclarativeNetworkNode-Rule") && described.contains(".Price * .Quantity"));

        // the cached conclusions checked, a sample of each type, each through its own validation
        String validated = (String) mbsc.invoke(bean(mbsc, "DictionaryCache"), "ValidateConclusionCache",
            new Object[] {"true"}, new String[] {"java.lang.String"});
        // Only the count of validated entries is checked, and only that it is above zero, since
        // which entries are sampled depends on the cache.
        Matcher m = Pattern.compile("<NumberValidated>(\\d+)</NumberValidated>").matcher(validated);
        assertTrue(validated, m.find() && Integer.parseInt(m.group(1)) > 0);

        // the property Total, cached by the description above, withdrawn: its conclusion is invalid
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
             Statement st = c.createStatement()) {
          // Marks the Total property unavailable in the table, then validates again with "false"
          // in place of "true".
          st.executeUpdate("update pr4_rule_property set pyruleavailable = 'No' where pzinskey = 'RULE-OBJ-PROPERTY DATA-ORDER TOTAL'");
          validated = (String) mbsc.invoke(bean(mbsc, "DictionaryCache"), "ValidateConclusionCache",
              new Object[] {"false"}, new String[] {"java.lang.String"});
        } finally {
          // Reloading in finally restores the row even when the update or the invocation throws.
          LauncherRun.loadSql("src/test/resources/jobs/declare-postgres.sql");
        }
        // The report named in the second validation result must list TOTAL as invalid.
        String report = new String(Files.readAllBytes(report(validated).toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Property,TOTAL,invalid"));

        // a browser requestor's runs of the portal activity traced by a trigger of its rule, listed, reported, cleared
        HttpURLConnection first = (HttpURLConnection) new URL("http://localhost:18383/prweb/PRServlet").openConnection();
        // Redirects are not followed, so this first response's Set-Cookie and Location can be
        // read.
        first.setInstanceFollowRedirects(false);
        // Reading a header opens the connection. Splitting on ';' keeps name=value and drops the
        // cookie attributes, and the value after '=' serves as the requestor.
        String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
        String requestor = cookie.substring(cookie.indexOf('=') + 1);
        ObjectName requestors = bean(mbsc, "RequestorManagement");
        String[] oneString = {"java.lang.String"};
        // The trigger is added before the portal request, so that run is traced.
        mbsc.invoke(requestors, "MethodExecutionAddRuleExecutionTrigger", new Object[] {requestor, "Data-Portal.Show"},
            new String[] {"java.lang.String", "java.lang.String"});
        // The redirect target is requested with the same cookie, so it runs under the requestor
        // that carries the trigger.
        HttpURLConnection portal = (HttpURLConnection) new URL(first.getHeaderField("Location")).openConnection();
        portal.setRequestProperty("Cookie", cookie);
        assertEquals(200, portal.getResponseCode());
        String triggers = (String) mbsc.invoke(requestors, "MethodExecutionTriggerList", new Object[] {requestor}, oneString);
        // The trigger's ID from the list is passed to the report as a Long.
        m = Pattern.compile("<ID>(\\d+)</ID>\\s*<Category>RuleExecution</Category>\\s*<Pattern>Data-Portal.Show</Pattern>").matcher(triggers);
        assertTrue(triggers, m.find());
        String traces = (String) mbsc.invoke(requestors, "MethodExecutionTriggerReport", new Object[] {requestor, Long.valueOf(m.group(1))},
            new String[] {"java.lang.String", "java.lang.Long"});
        // The report is a zip whose first entry is named after the activity, with '-' and '.'
        // turned into '_'.
        try (ZipFile zip = new ZipFile(report(traces))) {
          ZipEntry trace = zip.entries().nextElement();
          assertTrue(trace.getName(), trace.getName().startsWith("Data_Portal_Show_"));
          assertTrue(new String(zip.getInputStream(trace).readAllBytes(), StandardCharsets.UTF_8).contains("\"pyActivityName\": \"Show\""));
        }
        triggers = (String) mbsc.invoke(requestors, "MethodExecutionClearTriggers", new Object[] {requestor}, oneString);
        // After clearing, the Triggers element remains but holds no Trigger element.
        assertTrue(triggers, triggers.contains("<Triggers>") && !triggers.contains("<Trigger>"));
      }
    } finally {
      // Asks the process to end and waits up to 60 seconds, then kills it if it is still alive, so
      // no server outlives the test.
      web.destroy();
      if (!web.waitFor(60, TimeUnit.SECONDS)) {
        web.destroyForcibly();
      }
      log.delete();
    }
  }

  /** The file of a report in the web start's diagnostic file storage (its servlet temporary directory). */
  private static File report(String aResult) {
    // The path comes from the FileURL query in the operation's result.
    Matcher m = Pattern.compile("<FileURL>\\?path=([^<]+)</FileURL>").matcher(aResult);
    assertTrue(aResult, m.find());
    // Searches every temporary directory whose name starts with the prefix for port 18383 and path
    // /prweb, and returns the first one that holds the file.
    for (File dir : new File("/tmp").listFiles((d, n) -> n.startsWith("jetty-0_0_0_0-18383-webapp-_prweb-any-"))) {
      if (new File(dir, m.group(1)).exists()) {
        return new File(dir, m.group(1));
      }
    }
    // When no directory holds the file, the assertion error names the path.
    throw new AssertionError("No report file " + m.group(1));
  }

  private static ObjectName bean(MBeanServerConnection aConnection, String aBean) throws Exception {
    // The ",*" pattern allows other keys besides the name. The first match is taken, and none at
    // all throws from next().
    return aConnection.queryNames(new ObjectName("com.lanritec.BelvaRex:name=com.lanritec.belvarex.management.internal." + aBean + ",*"), null)
        .iterator().next();
  }
}
