/*
 * A mutable carrier that is filled through its setters on the source thread and read through its
 * getters on the target thread. It copies, locks and checks nothing, so each field holds whatever
 * its last setter stored, and null or false until then. Nothing requires exactly one of mDPI and
 * mEditablePage to be set.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * What is needed to move one data page from one thread to another: its definition and instance
 * name, its parameters, the read-only instance or the editable page, and whether its freshness was
 * already evaluated on the source thread.
 */
public class DataPageMetaData
{
  private static final String VERSION = ModuleVersion.register("$Id: DataPageMetaData.java $");

  /**
   * The setters store references, so the target thread sees the same objects the source thread
   * handed over, not copies.
   */
  private DeclarativePageDefinition mDpDef;
  private String mDPIName;
  /**
   * Stays false until setFreshnessEvaluated(true) is called, so the target thread has no record
   * that freshness was already evaluated.
   */
  private boolean mFreshnessEvaluated;
  private ParameterPage mParamPage;
  private DeclarativePageInstance mDPI;
  private ClipboardPage mEditablePage;

  public DeclarativePageDefinition getDpDef()
  {
    return mDpDef;
  }

  public void setDpDef(DeclarativePageDefinition aDpDef)
  {
    mDpDef = aDpDef;
  }

  public String getDPIName()
  {
    return mDPIName;
  }

  public void setDPIName(String aDPIName)
  {
    mDPIName = aDPIName;
  }

  public boolean isFreshnessEvaluated()
  {
    return mFreshnessEvaluated;
  }

  public void setFreshnessEvaluated(boolean aFreshnessEvaluated)
  {
    mFreshnessEvaluated = aFreshnessEvaluated;
  }

  public ParameterPage getParamPage()
  {
    return mParamPage;
  }

  public void setParamPage(ParameterPage aParamPage)
  {
    mParamPage = aParamPage;
  }

  public DeclarativePageInstance getDPI()
  {
    return mDPI;
  }

  public void setDPI(DeclarativePageInstance aDPI)
  {
    mDPI = aDPI;
  }

  public ClipboardPage getEditablePage()
  {
    return mEditablePage;
  }

  public void setEditablePage(ClipboardPage aEditablePage)
  {
    mEditablePage = aEditablePage;
  }
}
