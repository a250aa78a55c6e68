/*
 * Stamps update audit properties (timestamp, operator ID, operator name, system name) onto a page,
 * using the PRThread the supplier yields at call time. The injected constructor supplies
 * ThreadContainer::get, so each call uses the calling thread rather than one captured at
 * construction. The two overloads write the same four values and differ only in the page type and
 * its setter.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.indexer.infrastructure.facade.SystemFacade;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Facade over {@link PRThread}.
 *
 */
public class SystemFacadeImpl implements SystemFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final Supplier<PRThread> threadSupplier;

  /**
   * Constructor used by dependency injection to create the instance.
   */
  @Inject
  public SystemFacadeImpl() {
    // A method reference rather than a captured thread, so every call resolves the thread current
    // at that moment.
    this(ThreadContainer::get);
  }

  /**
   * Testing constructor.
   *
   * @param prThreadSupplier {@link PRThread} supplier
   */
  SystemFacadeImpl(Supplier<PRThread> prThreadSupplier) {
    this.threadSupplier = prThreadSupplier;
  }

  @Override
  public void populateChangeInformation(Page page) {
    // The supplier is read once per call so all four values come from the same thread.
    final PRThread prThread = this.threadSupplier.get();
    String currentTimeStamp = prThread.getDateTimeUtils().getCurrentTimeStamp();
    page.putScalarValue("pxUpdateDateTime", currentTimeStamp);
    page.putScalarValue("pxUpdateOperator", prThread.getRequestorPage().getString("pyUserIdentifier"));
    page.putScalarValue("pxUpdateOpName", prThread.getRequestorPage().getString("pyUserName"));
    page.putScalarValue("pxUpdateSystemID", prThread.getPage("pxProcess").getString("pxSystemName"));
  }

  @Override
  public void populateChangeInformation(ClipboardPage page) {
    final PRThread prThread = this.threadSupplier.get();
    String currentTimeStamp = prThread.getDateTimeUtils().getCurrentTimeStamp();
    page.putString("pxUpdateDateTime", currentTimeStamp);
    page.putString("pxUpdateOperator", prThread.getRequestorPage().getString("pyUserIdentifier"));
    page.putString("pxUpdateOpName", prThread.getRequestorPage().getString("pyUserName"));
    page.putString("pxUpdateSystemID", prThread.getPage("pxProcess").getString("pxSystemName"));
  }
}
