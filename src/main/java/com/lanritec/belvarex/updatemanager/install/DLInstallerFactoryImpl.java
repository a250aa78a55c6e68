/*
 * Creates DLInstallers that differ only in the InstallMode they pass to InstallerAPIImpl. Each
 * install builds a fresh InstallerAPIImpl on the current thread, sets the mode, turns auto commit
 * off, applies pending schema changes when the mode allows, installs the selected hotfixes and
 * then closes the API.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.InstallerAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.List;

/**
 * Installers that run InstallerAPIImpl in the mode asked for. The hotfixes are not committed
 * here: the phased install commits or rolls back all DLs together. Schema changes are applied
 * before the hotfixes are imported, except in the rules and data only mode, which follows an
 * install that applied them.
 */
public class DLInstallerFactoryImpl implements DLInstallerFactory
{
  @Override
  public DLInstaller createStandardInstaller()
  {
    return new ModeInstaller(InstallerAPI.InstallMode.STANDARD);
  }

  @Override
  public DLInstaller createCodeAndSchemaOnlyInstaller()
  {
    return new ModeInstaller(InstallerAPI.InstallMode.CODE_AND_SCHEMA_ONLY);
  }

  @Override
  public DLInstaller createRuleAndDataOnlyInstaller()
  {
    return new ModeInstaller(InstallerAPI.InstallMode.RULES_AND_DATA_ONLY);
  }

  private static final class ModeInstaller implements DLInstaller
  {
    private final InstallerAPI.InstallMode mMode;

    ModeInstaller(InstallerAPI.InstallMode aMode)
    {
      mMode = aMode;
    }

    @Override
    public List<HotfixStatus> install(IDLFile aDL) throws InstallException
    {
      // The installer API and each of its steps need the context thread; without one the install
      // fails before any InstallerAPIImpl is made.
      PRThread thread = ThreadContainer.get();
      if (thread == null)
        throw new InstallException("thread cannot be null");
      InstallerAPIImpl api = new InstallerAPIImpl(aDL, thread);
      try
      {
        api.setInstallMode(mMode);
        // Must come before the install calls so that their work stays uncommitted until the caller
        // decides.
        api.setAutoCommit(false);
        if (mMode != InstallerAPI.InstallMode.RULES_AND_DATA_ONLY && api.hasSchemaChanges(thread))
          api.applyDDL(thread);
        return api.installSelectedHotfixes(thread);
      }
      finally
      {
        // Runs on success and on exception, so the API is closed whether or not the install threw.
        api.close();
      }
    }
  }
}
