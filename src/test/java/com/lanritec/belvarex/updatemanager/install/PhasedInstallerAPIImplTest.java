package com.lanritec.belvarex.updatemanager.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.updatemanager.CodeInstallInfo;
import com.lanritec.belvarex.priv.updatemanager.HotfixStatus;
import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.priv.updatemanager.PhasedInstallerAPI.PhasedInstallResult;
import com.lanritec.belvarex.priv.updatemanager.PhasedInstallerAPI.PhasedInstallStatus;
import com.lanritec.belvarex.priv.updatemanager.RuleInstallInfo;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.updatemanager.scan.PhasedDLScanResult;
import com.lanritec.belvarex.updatemanager.scan.PhasedDLScanner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The phased install chooses its installer and phases from what the DLs change, and commits or
 * rolls back all DLs together.
 */
public class PhasedInstallerAPIImplTest
{
  private static HotfixStatus hotfix(boolean aCode, boolean aRules)
  {
    HotfixStatus status = mock(HotfixStatus.class);
    when(status.getCodeChanges()).thenReturn(aCode ? Arrays.asList(mock(CodeInstallInfo.class)) : Collections.<CodeInstallInfo>emptyList());
    when(status.getSchemaChanges()).thenReturn(Collections.<RuleInstallInfo>emptyList());
    when(status.getRuleChanges()).thenReturn(aRules ? Arrays.asList(mock(RuleInstallInfo.class)) : Collections.<RuleInstallInfo>emptyList());
    when(status.getDataNRRChanges()).thenReturn(Collections.<RuleInstallInfo>emptyList());
    return status;
  }

  private static PhasedDLScanner scanner(final IDLFile aDL, final HotfixStatus... aToInstall)
  {
    return new PhasedDLScanner()
    {
      @Override
      public PhasedDLScanResult getScanResult(Collection<PRFile> files)
      {
        PhasedDLScanResult result = new PhasedDLScanResult();
        result.addDL(aDL, Arrays.asList(aToInstall));
        return result;
      }
    };
  }

  @Test
  public void phasesFollowWhatTheHotfixesChange() throws Exception
  {
    IDLFile dl = mock(IDLFile.class);
    DLInstaller installer = mock(DLInstaller.class);
    DLInstallerFactory factory = mock(DLInstallerFactory.class);
    when(factory.createStandardInstaller()).thenReturn(installer);
    when(factory.createCodeAndSchemaOnlyInstaller()).thenReturn(installer);
    List<HotfixStatus> installed = Arrays.asList(mock(HotfixStatus.class));
    when(installer.install(dl)).thenReturn(installed);
    List<PRFile> files = Collections.emptyList();

    assertEquals(PhasedInstallStatus.NO_ACTION, new PhasedInstallerAPIImpl(files, scanner(dl), factory, mock(PhasedDataModel.class)).performInstallation().getOverallStatus());
    assertEquals(PhasedInstallStatus.INSTALLED_NO_RESTART_REQUIRED, new PhasedInstallerAPIImpl(files, scanner(dl, hotfix(false, true)), factory, mock(PhasedDataModel.class)).performInstallation().getOverallStatus());
    assertEquals(PhasedInstallStatus.INSTALLED_RESTART_REQUIRED_ONE_PHASE, new PhasedInstallerAPIImpl(files, scanner(dl, hotfix(true, false)), factory, mock(PhasedDataModel.class)).performInstallation().getOverallStatus());

    PhasedDataModel model = mock(PhasedDataModel.class);
    PhasedInstallResult twoPhase = new PhasedInstallerAPIImpl(files, scanner(dl, hotfix(true, false), hotfix(false, true)), factory, model).performInstallation();
    assertEquals(PhasedInstallStatus.INSTALLED_RESTART_REQUIRED_TWO_PHASE, twoPhase.getOverallStatus());
    assertEquals(installed, twoPhase.getHotfixStatus());
    verify(factory).createCodeAndSchemaOnlyInstaller();
    verify(model).commitHotfixes();
  }

  @Test
  public void aFailedDLRollsBackTheWholeInstall() throws Exception
  {
    IDLFile dl = mock(IDLFile.class);
    DLInstaller installer = mock(DLInstaller.class);
    DLInstallerFactory factory = mock(DLInstallerFactory.class);
    when(factory.createStandardInstaller()).thenReturn(installer);
    when(installer.install(dl)).thenThrow(new InstallException("import failed"));
    PhasedDataModel model = mock(PhasedDataModel.class);
    try
    {
      new PhasedInstallerAPIImpl(Collections.<PRFile>emptyList(), scanner(dl, hotfix(false, true)), factory, model).performInstallation();
      fail("failed install reported as done");
    }
    catch (InstallException expected)
    {
      assertEquals("import failed", expected.getMessage());
    }
    verify(model).rollbackHotfixes();
    verify(model, never()).commitHotfixes();
  }
}
