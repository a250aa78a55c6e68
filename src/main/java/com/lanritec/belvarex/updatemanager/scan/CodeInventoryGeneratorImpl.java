/*
 * Fills a CodeInventoryImplList by running the engine class scanner once for each codeset-version
 * pair. The scanner callback writes into the mCodeInventory field, so generateCodeInventory
 * creates that field before any scan starts and returns it after the last one. Before each
 * descriptor is stored, its package slashes become dots and its version stamp is normalised.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.deploy.internal.util.CodesetVersionPair;
import com.lanritec.belvarex.internal.bootstrap.phase2.scanner.PREngineClassScannerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.updatemanager.common.CodeDescriptor;
import com.lanritec.belvarex.updatemanager.util.MiscUtils;

import java.sql.SQLException;
import java.util.Set;

public class CodeInventoryGeneratorImpl implements CodeInventoryGenerator {

  private static final String VERSION = ModuleVersion.register("$Id: CodeInventoryGeneratorImpl.java 183610 2016-03-24 14:29:41Z jdoe $");

  private static final LogHelper oLog = new LogHelper(CodeInventoryGeneratorImpl.class);

  private CodeInventory mCodeInventory;

  @Override
  public CodeInventory generateCodeInventory(String aCodeSetName, String aCodeSetVersion) {
    return generateCodeInventory(Sets.newHashSet(new CodesetVersionPair(aCodeSetName, aCodeSetVersion)));
  }

  @Override
  public CodeInventory generateCodeInventory(Set<CodesetVersionPair> codesets) {
    mCodeInventory = new CodeInventoryImplList();

    for (CodesetVersionPair pair : codesets) {
      scanCodeset(pair);
    }

    return mCodeInventory;
  }

  private void scanCodeset(CodesetVersionPair codeset) {
    PREngineClassScannerImpl oScanner = new PREngineClassScannerImpl();
    oScanner.setCodesetAndVersion(codeset.getCodeset(), codeset.getCodesetVersion());

    try {
      // Only the first element of each list the scanner passes in becomes a descriptor.
      oScanner.run(listOfClasses -> {
        CodeDescriptor oCodeDescriptor = new CodeDescriptor(listOfClasses.get(0));

        oCodeDescriptor.setPackage(MiscUtils.replaceSlashesWithDot(oCodeDescriptor.getPackage()));

        oCodeDescriptor = resolveVersionStamp(oCodeDescriptor);

        mCodeInventory.put(oCodeDescriptor);
        return false;
      });
    } catch (SQLException e) {
      oLog.error("Failed to scan engine class table", e);
    }
  }

  /**
   * This sanitises the version stamp.
   * 
   * @param aCodeDescriptor
   * @return
   */
  private static CodeDescriptor resolveVersionStamp(CodeDescriptor aCodeDescriptor) {
    // Null or empty stamps are left alone. A stamp with both '-' and ':' that splits on single
    // spaces into exactly four tokens, such as "v7 a-b c:d owner", keeps "v7" as version info and
    // "owner" as last modifier. One with both marks but another token count stays unchanged, and
    // one missing either mark is cleared and marked absent.
    if (aCodeDescriptor.getVersionInfo() == null || aCodeDescriptor.getVersionInfo().equals("")) {
      // do nothing
    } else {
      int iSlash = aCodeDescriptor.getVersionInfo().indexOf("-");
      int iColon = aCodeDescriptor.getVersionInfo().indexOf(":");

      if (iSlash != -1 && iColon != -1) {
        String[] sSplit = aCodeDescriptor.getVersionInfo().split(" ");

        if (sSplit.length == 4) {
          aCodeDescriptor.setVersionInfo(sSplit[0].trim());
          aCodeDescriptor.setVersionPresent(true);
          aCodeDescriptor.setLastModifiedBy(sSplit[3].trim());
        }

      } else {
        aCodeDescriptor.setVersionPresent(false);
        aCodeDescriptor.setVersionInfo("");
      }

    }

    return aCodeDescriptor;
  }
}
