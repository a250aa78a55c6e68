package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/*
 * Specialized interface invoked to interact with declarative caches, from the clipboard
 * Determines whether a given property is part of a declarative network
 */
public interface DeclarativePropertyChecker
{

  /**
   * The three checks differ in scope: any reference to a property, a property as a target in any
   * context, and a property as a source.
   */
  static final String VERSION = ModuleVersion.register( "$Id: DeclarativePropertyChecker.java 125751 2016-12-01 09:22:04Z DevThree $" );

  // See if a declarative rule of any kind refers to the given property reference.
  boolean isPropertyUsedByDeclaratives( PRThread rContext, String fullPropertyReference );

  // See if a declarative rule of any kind has its target referring to the given property in ANY context
  boolean isPropertyDeclarativeTarget( PRThread rContext, String propertyName );

  // See if there is a declarative rule of any kind that has sources matching the given property
  boolean isPropertyDeclarativeSource( PRThread rContext, String fullPropertyName );

}
