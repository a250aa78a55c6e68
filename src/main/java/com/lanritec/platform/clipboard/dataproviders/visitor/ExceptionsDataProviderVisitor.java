package com.lanritec.platform.clipboard.dataproviders.visitor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Visitor that you can use to double check the visitor coverage 
 *
 */
public class ExceptionsDataProviderVisitor extends AbstractDataProviderVisitor {

  private final static String VERSION = ModuleVersion.register( "$Id:$" );


  @Override
  public void defaultImplementation()
  {
    throw new IllegalStateException( "unsupported visit" );
  }
}
