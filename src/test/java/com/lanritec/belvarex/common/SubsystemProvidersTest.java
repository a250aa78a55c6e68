/*
 * Reads the dotted class names held in PREngineProvider's compiled class file without initializing
 * the class. It checks that each expected provider and module wrapper name is among them, then
 * constructs each one. Plain providers use the no-argument constructor; wrappers use a
 * one-argument constructor taking their provider interface and are given null.
 */
package com.lanritec.belvarex.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The engine's start builds each subsystem provider from the class name PREngineProvider holds for
 * it. The names are read from PREngineProvider's class file (not from its static start, which
 * builds every subsystem at once), and each provider named here must load under that name and be
 * built as PREngineProvider builds it.
 */
public class SubsystemProvidersTest
{
  /** Providers built with their no-argument constructor. */
  private static final String[] PROVIDERS = {
    "com.lanritec.platform.message.internal.PRKernelProviderImpl",
    "com.lanritec.belvarex.search.internal.PRSearchProviderImpl",
    "com.lanritec.belvarex.session.internal.asyncexecutor.PRAsyncExecutorProviderImpl",
    "com.lanritec.belvarex.session.internal.PRSessionProviderImpl",
    "com.lanritec.belvarex.generation.internal.PRGenProviderImpl",
    "com.lanritec.belvarex.management.internal.PRManagementProviderImpl",
    "com.lanritec.belvarex.deploy.internal.PRDeployProviderImpl",
    "com.lanritec.belvarex.updatemanager.internal.PRUpdateManagerProviderImpl",
  };

  /** Wrappers built around their provider, with the provider interface their constructor takes. */
  private static final Object[][] FOR_MODULES = {
    { "com.lanritec.belvarex.exec.internal.PRExecProviderForModulesImpl", com.lanritec.belvarex.exec.external.PRExecProvider.class },
    { "com.lanritec.belvarex.session.internal.PRSessionProviderImplForModules", com.lanritec.belvarex.session.external.PRSessionProvider.class },
    { "com.lanritec.belvarex.generation.internal.PRGenProviderForModulesImpl", com.lanritec.belvarex.generation.external.PRGenProvider.class },
  };

  @Test
  public void providersAreBuiltFromTheEngineProvidersClassNames() throws Exception
  {
    // A class literal loads PREngineProvider without running its static initializer, so no
    // subsystem is started by this lookup.
    Set<String> names = classNamesOf(PREngineProvider.class);
    for (String name : PROVIDERS)
    {
      // A name missing from the class file fails here, before any construction is tried.
      assertTrue(name + " is not a provider of PREngineProvider", names.contains(name));
      Object provider = Class.forName(name).newInstance();
      assertTrue(name + " is no SubsystemProvider", provider instanceof SubsystemProvider);
    }
    for (Object[] wrapper : FOR_MODULES)
    {
      String name = (String) wrapper[0];
      assertTrue(name + " is not a wrapper of PREngineProvider", names.contains(name));
      // The wrapper gets a null provider, and the test only requires that construction returns an
      // object, so a constructor that dereferenced its argument would fail here.
      assertNotNull(Class.forName(name).getConstructor((Class<?>) wrapper[1]).newInstance(new Object[] { null }));
    }
  }

  private static Set<String> classNamesOf(Class<?> aClass) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The resource is resolved relative to the class's own package, so the simple name plus .class
    // finds its compiled file; if it is absent, in is null and the first read throws a
    // NullPointerException.
    try (InputStream in = aClass.getResourceAsStream(aClass.getSimpleName() + ".class"))
    {
      byte[] buf = new byte[8192];
      // read returns -1 at end of stream, which ends the loop, and the loop also stops on 0.
      for (int n; (n = in.read(buf)) > 0;)
        bytes.write(buf, 0, n);
    }
    // ISO-8859-1 maps every byte to exactly one char, so the constant-pool strings survive
    // unchanged for the regex. Every dotted com.lanritec name lands in the set, not only provider
    // classes.
    Matcher m = Pattern.compile("com\\.lanritec(\\.[A-Za-z0-9_]+)+").matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
    Set<String> names = new HashSet<String>();
    // The greedy repetition stretches each match to its last segment, so m.group() is a full name
    // such as com.lanritec.belvarex.exec.internal.PRExecProviderImpl.
    while (m.find())
      names.add(m.group());
    return names;
  }
}
