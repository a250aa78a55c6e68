/*
 * Pure delegation: both methods fetch the session's simple URL service on every call and pass
 * their arguments through unchanged, so the validation rules and failures are entirely that
 * service's.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.simpleurl.SimpleURLService;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * The simple URL service an executable hands to rules: validates simple URL pages and their
 * mappings through the session's simple URL service, which throws on an invalid one.
 */
final class ExecutableClosure3 implements SimpleURLService
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Executable mExecutable;

  ExecutableClosure3(Executable aExecutable)
  {
    mExecutable = aExecutable;
  }

  public void validate(ClipboardPage oParams)
  {
    PREngineProvider.getSession().getSimpleURLService().validate(oParams);
  }

  public void validateURLMapping(ClipboardPage urlPage, boolean forMapping)
  {
    // The flag is handed on as given; this class gives it no meaning of its own.
    PREngineProvider.getSession().getSimpleURLService().validateURLMapping(urlPage, forMapping);
  }
}
