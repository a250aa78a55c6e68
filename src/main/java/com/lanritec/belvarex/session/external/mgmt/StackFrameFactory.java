package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StackFrameReport;

public interface StackFrameFactory
{
  /**
   * Source version identifier, registered with ModuleVersion.
   */
  static final String VERSION = ModuleVersion.register( "$Id: StackFrameFactory.java 28680 2012-06-04 11:39:03Z UserBravo $" );

    /**
     *
     * @return the report
     */
    String getReport();

    /**
     *
     * @return the DTO report
     */
    StackFrameReport getReportDTO();
    
    /**
     * This hands a stack frame back to the factory. The frame should not be used after this call.
     */
    void release(IPRStackFrame oSF);
}
