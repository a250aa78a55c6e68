/*
 * Maps pulse-type codes to processor classes in a static table built once when the class loads,
 * and creates a new processor for each lookup. getInstance rejects a null or empty type with a
 * PRRuntimeException. It returns a PRPulseUnknownProcessor carrying the type for codes not in the
 * table, and otherwise creates the mapped class reflectively through its no-argument constructor.
 * Because each call returns a fresh instance, per-instance state such as a processor's queued
 * messages is never shared between getInstance calls.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for the pulse processor that handles a given pulse type.
 */

public class PulseProcessorFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: PulseProcessorFactory.java 207693 2016-08-11 23:17:59Z JaneRoe $");

  private static final LogHelper oLog = new LogHelper(PulseProcessorFactory.class);

  /**
   * Lookups use exact, case-sensitive HashMap keys, so "tgl" would not find the toggle processor.
   * A new pulse type is added by putting its code and class in the static block below.
   */
  private static final Map<String, Class> pulseProcessors;

  static
  {
    pulseProcessors = new HashMap<String, Class>();
    pulseProcessors.put("Cache", PRPulseCacheProcessor.class);
    pulseProcessors.put("Echo", PRPulseEchoProcessor.class);
    pulseProcessors.put("TRREQ", PRPulseTRREQProcessor.class);
    pulseProcessors.put("CLLCH", PRPulseCLLCHProcessor.class);
    pulseProcessors.put("DELLC", PRPulseDELLCProcessor.class);
    pulseProcessors.put("RFDEL", PRPulseRFDELProcessor.class);
    pulseProcessors.put("Index", PRPulseIndexProcessor.class);
    pulseProcessors.put("IMPRT", PRPulseIMPRTProcessor.class);
    pulseProcessors.put("RUF-X", PRPulseRUFXProcessor.class);
    pulseProcessors.put("RUF-Z", PRPulseRUFZProcessor.class);
    pulseProcessors.put("CLDEC", PRPulseCLDECProcessor.class);
    pulseProcessors.put("Purge", PRPulsePurgeProcessor.class);
    pulseProcessors.put("RCMAP", PRPulseRCMAPProcessor.class);
    pulseProcessors.put("QREQ", PRPulseQREQProcessor.class);
    pulseProcessors.put("DELND", PRPulseDELNDProcessor.class);
    pulseProcessors.put("RRFTS", PRPulseRRFTSProcessor.class);
    pulseProcessors.put("RSYSD", PRPulseRSYSDProcessor.class);
    pulseProcessors.put("TGL", PRPulseToggleProcessor.class);
    pulseProcessors.put("TUSRS", PRPulseTUSRSProcessor.class);
    pulseProcessors.put("SREST", PRPulseRESTServiceProcessor.class);
    pulseProcessors.put("SVCPG", PRPulseServicePackageServiceProcessor.class);
    pulseProcessors.put("FSTO", PRPulseFileStorageProcessor.class);
    pulseProcessors.put("LOG", PRLoggingCategoryPulseProcessor.class);
    pulseProcessors.put("EMAIL", PRPulseEmailServiceThrottlingProcessor.class);
  }

  private PulseProcessorFactory()
  {
    // Not instantiable
  }

  /**
   * Returns a pulse processor instance of the designated type, or an unknown
   * processor if the type is not registered.
   */

  public static IPulseProcessor getInstance(String aPulseType)
  {
    // Null and empty values are treated as errors, not as unknown types, so they never reach the
    // table lookup.
    if (aPulseType == null || aPulseType.isEmpty())
    {
      oLog.warn("[ Pulse ] Bad pulse type encountered (was null or empty). Contact your BelvaRex administrator to file a possible bug report.");
      throw new PRRuntimeException("Given pulseType was either null or empty. Could not provide processor instance.");
    }

    Class clazz = pulseProcessors.get(aPulseType);
    if (clazz == null)
    {
      // An unregistered code such as "XYZ" yields an unknown processor rather than an exception,
      // so every non-empty type gets some processor.
      return new PRPulseUnknownProcessor(aPulseType);
    }

    try
    {
      // Class.newInstance needs an accessible no-argument constructor. A mapped class that does
      // not implement IPulseProcessor fails this cast with a ClassCastException, which the catches
      // below do not wrap.
      return (IPulseProcessor) clazz.newInstance();
    }
    catch (InstantiationException e)
    {
      // Both reflection failures are wrapped with the pulse type in the message, so the failing
      // mapping can be identified.
      throw new PRRuntimeException("Unable to create instance of pulse processor for pulseType: "
        + aPulseType, e);
    }
    catch (IllegalAccessException e)
    {
      throw new PRRuntimeException("Unable to create instance of pulse processor for pulseType: "
        + aPulseType, e);
    }
  }

}
