package com.lanritec.belvarex.priv.management;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    File log = File.createTempFile("web", ".log");
    ProcessBuilder pb = new ProcessBuilder("bin/belvarex-web", "--port", "18383", "--path", "/prweb")
        .redirectErrorStream(true).redirectOutput(log);
    pb.environment().put("JDK_JAVA_OPTIONS", "-Dcom.sun.management.jmxremote.port=18384 -Dcom.sun.management.jmxremote.rmi.port=18384"
        + " -Dcom.sun.management.jmxremote.host=127.0.0.1 -Djava.rmi.server.hostname=127.0.0.1"
        + " -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false");
    Process web = pb.start();
    try {
      long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
      while (!LauncherRun.listening(18383) && web.isAlive() && System.currentTimeMillis() < end) {
        Thread.sleep(1000);
      }
      JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:18384/jmxrmi");
      try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
        MBeanServerConnection mbsc = connector.getMBeanServerConnection();
        Set<ObjectName> beans = mbsc.queryNames(new ObjectName("com.lanritec.BelvaRex:*"), null);
        assertTrue(beans.toString(), beans.size() >= 40);

        // a declarative rule described under a rule-set list given as text
        String described = (String) mbsc.invoke(bean(mbsc, "DeclarativeRulesManagement"), "DescribeDeclarativeRule",
            new Object[] {"Data-Order", "Total", "[Pega-RULES:08-01-01]", "en_US"},
            new String[] {"java.lang.String", "java.lang.String", "java.lang.String", "java.lang.String"});
        assertTrue(described, described.contains("<RuleSetList>Pega-RULES:08-01-01</RuleSetList>"));
        assertTrue(described, described.contains("Code-Pega-DeclarativeNetworkNode-Rule") && described.contains(".Price * .Quantity"));

        // the cached conclusions checked, a sample of each type, each through its own validation
        String validated = (String) mbsc.invoke(bean(mbsc, "DictionaryCache"), "ValidateConclusionCache",
            new Object[] {"true"}, new String[] {"java.lang.String"});
        Matcher m = Pattern.compile("<NumberValidated>(\\d+)</NumberValidated>").matcher(validated);
        assertTrue(validated, m.find() && Integer.parseInt(m.group(1)) > 0);
      }
    } finally {
      web.destroy();
      if (!web.waitFor(60, TimeUnit.SECONDS)) {
        web.destroyForcibly();
      }
      log.delete();
    }
  }

  private static ObjectName bean(MBeanServerConnection aConnection, String aBean) throws Exception {
    return aConnection.queryNames(new ObjectName("com.lanritec.BelvaRex:name=com.lanritec.belvarex.management.internal." + aBean + ",*"), null)
        .iterator().next();
  }
}
