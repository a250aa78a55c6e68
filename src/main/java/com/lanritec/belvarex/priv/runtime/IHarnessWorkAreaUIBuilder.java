/*
 * Declares begin and end calls for five work area regions on top of IUIBuilder: header, left,
 * center, right and footer. Each call takes an IUIComponentMetadata and returns void.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIBuilder;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

/**
 * This class generates the HTML required to deliver the WorkArea Section Layout
 */
public interface IHarnessWorkAreaUIBuilder extends IUIBuilder
{

  public final static String VERSION  = ModuleVersion.register("$Id: IHarnessWorkAreaUIBuilder.java 0 2019-10-10 14:59:49Z - $");

  public final static String COPYRIGHT="Copyright (c) 2016  Example Software Ltd.";

  public abstract void beginHeader(IUIComponentMetadata metadata);

  public abstract void endHeader(IUIComponentMetadata metadata);

  public abstract void beginLeft(IUIComponentMetadata metadata);

  public abstract void endLeft(IUIComponentMetadata metadata);

  public abstract void beginCenter(IUIComponentMetadata metadata);

  public abstract void endCenter(IUIComponentMetadata metadata);

  public abstract void beginRight(IUIComponentMetadata metadata);

  public abstract void endRight(IUIComponentMetadata metadata);

  public abstract void beginFooter(IUIComponentMetadata metadata);

  public abstract void endFooter(IUIComponentMetadata metadata);

}
