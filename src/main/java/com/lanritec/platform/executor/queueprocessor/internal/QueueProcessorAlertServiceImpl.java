/*
 * Queue processor alert service whose behaviour comes from AbstractAsyncProcessorAlertService;
 * this class only decides how system settings are obtained. The two constructors differ only in
 * the settings supplier passed to the superclass.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.internal.AbstractAsyncProcessorAlertService;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorAlertService;

import java.util.function.Supplier;

public class QueueProcessorAlertServiceImpl extends AbstractAsyncProcessorAlertService
    implements QueueProcessorAlertService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public QueueProcessorAlertServiceImpl() {
    // The lambda reads the engine's system settings each time the supplier is called, not when the
    // service is constructed.
    this(() -> PREngineProvider.getExec().getSystemSettings());
  }

  public QueueProcessorAlertServiceImpl(Supplier<SystemSettings> settingsSupplier) {
    super(settingsSupplier);
  }
}
