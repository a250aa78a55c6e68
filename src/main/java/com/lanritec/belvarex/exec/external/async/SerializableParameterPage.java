/*
 * Adds Serializable to ParameterPage without new fields or methods, so instances can be
 * serialized.
 */
package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.io.Serializable;

/**
 * Enhances the Simple Parameter Page to Do Local Jobs.
 * 
 */
@SuppressWarnings("serial")
public class SerializableParameterPage extends ParameterPage implements Serializable
{

  /**
   * A fixed serialVersionUID keeps the serialized form stable across recompiles; changing it
   * breaks reading earlier streams.
   */
  private static final long serialVersionUID = 1L;

  private static final String VERSION =ModuleVersion.register("$Id: SerializableParameterPage.java 135852 2015-05-12 06:30:40Z LeeGrant $");

}
