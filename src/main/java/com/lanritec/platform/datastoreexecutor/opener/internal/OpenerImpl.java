/*
 * Decides whether an instance and its related records are read from the regular database or from
 * secondary storage, and then reads them. Every public method first asks searchHelper for a
 * storage-information page for the handle. A nonzero pxResultCount on that page means the instance
 * is held in secondary storage, and the same page is handed on to instanceOpener so that it can
 * locate the data. Only open falls back to the EngineDatabase when secondary storage is not used;
 * the other methods throw IllegalArgumentException instead. Opening from secondary storage can
 * also check that the instance's class is known and that the session has access to it.
 */
package com.lanritec.platform.datastoreexecutor.opener.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.datastoreexecutor.opener.Opener;

public class OpenerImpl implements Opener
{
  /**
   * Shared by all instances; records the chosen path at debug level and access denials at info
   * level.
   */
  public static final LogHelper oLog = new LogHelper("datastoreexecutor.opener.OpenerImpl");

  private static final String VERSION = ModuleVersion.register("$Id:OpenerImpl.java$");
  private SearchHelper searchHelper;
  private InstanceOpener instanceOpener;
  private PRSessionProviderForModules sessionProvider;
  private PRDataProviderForModules dataProvider;
  /**
   * Message templates shared by the lookup methods; %S upper-cases the inserted text, so "history
   * records" is logged as "HISTORY RECORDS".
   */
  private String errorMessage = "Given handle is not archived or search cluster is not available.";
  private String debugMessage = "Secondary storage information about instance does not exist in search index, %S cannot be retrieved";
  private String debugMessageSuccess = "Secondary storage information about instance exists in search index, getting %S";

  /**
   * Guice supplies all four collaborators once, and they are never reassigned afterwards.
   */
  @Inject
  public OpenerImpl(InstanceOpener instanceOpener, SearchHelper searchHelper, PRSessionProviderForModules sessionProvider, PRDataProviderForModules dataProvider)
  {
    this.instanceOpener = instanceOpener;
    this.searchHelper = searchHelper;
    this.sessionProvider = sessionProvider;
    this.dataProvider = dataProvider;
  }
  /**
   * The handle is validated before anything else, and the flag is checked before the search index,
   * so searchHelper is queried only when aCheckSecondaryStorage is true. aLock, aUnlockOnCommit
   * and aLockInfo reach only the database path.
   */
  @Override
  public ClipboardPage open(EngineDatabase aDBImpl, String aInstanceHandle, boolean aCheckSecurity, boolean aLock, boolean aUnlockOnCommit, boolean aCheckSecondaryStorage,
      StringMap aLockInfo) throws DatabaseException
  {
    // %S upper-cases its arguments, so a false flag is logged as FALSE.
    oLog.debug(String.format("New Obj-Open is called for handle %S with aCheckSecondaryStorage set as %S", aInstanceHandle, aCheckSecondaryStorage));
    // A blank handle ends the call with BadClassDefinitionException before any database or index
    // access.
    validateOpen(aInstanceHandle);
    // OPTION 1 - call database open
    if(!aCheckSecondaryStorage)
    {
      oLog.debug("aCheckSecondaryStorage is false, fallback to legecy open method");
      return aDBImpl.open(aInstanceHandle, aCheckSecurity, aLock, aUnlockOnCommit, aLockInfo);
    }
    // The index is looked up once, and the page it returns is passed on so that the
    // secondary-storage read can reuse it.
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug("Secondary storage information about instance does not exist in search index, fallback to legecy open method");
      return aDBImpl.open(aInstanceHandle, aCheckSecurity, aLock, aUnlockOnCommit, aLockInfo);
    }
    oLog.debug(String.format(debugMessageSuccess, "instance page."));
    return openFrmSecondryStorge(aInstanceHandle, aCheckSecurity, storageInformation);
  }

  /**
   * Security is checked only when a page came back and aCheckSecurity is true; a null page is
   * returned to the caller unchanged.
   */
  private ClipboardPage openFrmSecondryStorge(String aInstanceHandle, boolean aCheckSecurity, ClipboardPage storageInformation) throws DatabaseException
  {
    ClipboardPage cpResultPage = null;
    // Call open from the archived document.
    cpResultPage = instanceOpener.getInstancePage(aInstanceHandle, storageInformation);
    if ((cpResultPage != null) && aCheckSecurity)
    {
      boolean authorizedToOpen = false;
      // The class named on the loaded page, not anything the caller passes in, decides which
      // ClassDefinition the access check uses.
      String className = cpResultPage.getString("pxObjClass");
      ClassDefinition instanceClass = dataProvider.getClassMap().getDefOrNull(className);

      // ensure class name is known in classmap
      if (instanceClass == null)
      {
        throw new BadClassDefinitionException(className, "Problem opening instance " + aInstanceHandle + " from the secondary storage--it has a bad instance class "
            + ((className.length() == 0) ? "<none>" : className));
      }

      // Access is judged against both the class name and the loaded page, so the page contents
      // take part in the decision.
      authorizedToOpen = sessionProvider.haveAccessWithFrame(instanceClass.getName(), 0, cpResultPage);

      if (!authorizedToOpen)
      {
        String message = aInstanceHandle;
        // The page's messages are appended directly after the handle, with no separator between
        // them.
        message = message.concat(cpResultPage.getMessagesAll());
        AuthorizationException ex = AuthorizationException.createCannotOpenException(message);
        // The denial is logged before it is thrown, so it is recorded even if the caller catches
        // it.
        oLog.info("You are not authorized to open instance " + aInstanceHandle + " of class " + instanceClass.getName(),ex);
        throw ex;
      }
    }
    return cpResultPage;
  }
  /**
   * Unlike open, there is no database fallback: an instance that is not in secondary storage
   * raises IllegalArgumentException, and its message ends with the handle.
   */
  @Override
  public ClipboardPage openHistory(String aInstanceHandle, String aPageName)
  {
    validate(aInstanceHandle);
    // 1 - Check whether there is handle available in secondary storage.
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug(String.format(debugMessage, "history records"));
      throw new IllegalArgumentException(errorMessage +  " "+ aInstanceHandle);

    }
    String historyPageName = aPageName;
    // A blank page name falls back to pyHistoryPage, so the result page always has a name.
    if(StringUtils.isBlank(historyPageName)){
      historyPageName = "pyHistoryPage";
    }
    oLog.debug(String.format(debugMessageSuccess, "history pages."));
    return instanceOpener.getHistoryRecords(aInstanceHandle, historyPageName, storageInformation);
  }
  /**
   * Follows the same steps as openHistory, but reads audit records and uses pyAuditPage as the
   * default page name.
   */
  @Override
  public ClipboardPage openAuditInstances(String aInstanceHandle, String aPageName)
  {
    validate(aInstanceHandle);
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug(String.format(debugMessage, "audit records"));
      throw new IllegalArgumentException(errorMessage +  " "+ aInstanceHandle);
    }
    String auditPageName = aPageName;
    if(StringUtils.isBlank(auditPageName)){
      auditPageName = "pyAuditPage";
    }
    oLog.debug(String.format(debugMessageSuccess, "audit pages."));
    return instanceOpener.getAuditRecords(aInstanceHandle, auditPageName, storageInformation);
  }
  /**
   * Both the storage lookup and the attachment read use the instance handle; a blank page name
   * becomes pyAttachmentPage.
   */
  @Override
  public ClipboardPage openAttachments(String aInstanceHandle, String aPageName)
  {
    validate(aInstanceHandle);
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug(String.format(debugMessage, "attachment"));
      throw new IllegalArgumentException(errorMessage +  " "+ aInstanceHandle);
    }
    String attachmentPageName = aPageName;
    if(StringUtils.isBlank(aPageName))
    {
      attachmentPageName = "pyAttachmentPage";
    }
    oLog.debug(String.format(debugMessageSuccess, "attachment pages."));
    return instanceOpener.getAttachments(aInstanceHandle, attachmentPageName,storageInformation);
  }
  /**
   * Both handles must be non-blank. The storage lookup is keyed by the instance handle, while the
   * attachments are fetched for the association handle.
   */
  @Override
  public ClipboardPage openAttachments(String aInstanceHandle, String aAssociationHandle, String aPageName)
  {
    validate(aInstanceHandle);
    validate(aAssociationHandle);
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug(String.format(debugMessage, "attachment"));
      throw new IllegalArgumentException(errorMessage +  " "+ aInstanceHandle);
    }
    String attachmentPageName = aPageName;
    if(StringUtils.isBlank(aPageName))
    {
      attachmentPageName = "pyAttachmentPage";
    }
    oLog.debug(String.format(debugMessageSuccess, "attachment pages."));
    // The association handle is paired with the owning instance's storage page, because only the
    // instance handle was looked up in the index.
    return instanceOpener.getAttachments(aAssociationHandle, attachmentPageName,storageInformation);
  }
  /**
   * The owning instance decides where the data is stored, and the attachment handle picks out the
   * file to fetch; no page name is involved.
   */
  @Override
  public ClipboardPage downloadAttachment(String aInstanceHandle, String aAttachmentHandle)
  {
    validate(aInstanceHandle);
    validate(aAttachmentHandle);
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug(String.format(debugMessage, "attachment file"));
      throw new IllegalArgumentException(errorMessage +  " "+ aInstanceHandle);
    }
    oLog.debug(String.format(debugMessageSuccess, "attachment file."));
    return instanceOpener.downloadAttachment(aAttachmentHandle, storageInformation);
  }
  /**
   * Reads social messages through getPulseMessages; a blank page name becomes pyPulseMessages.
   */
  @Override
  public ClipboardPage openSocialMessages(String aInstanceHandle, String aPageName)
  {
    validate(aInstanceHandle);
    ClipboardPage storageInformation = searchHelper.getSecondaryStorageInformation(aInstanceHandle);
    if(!isStoredInSecondaryStorage(storageInformation))
    {
      oLog.debug(String.format(debugMessage, "social messages"));
      throw new IllegalArgumentException(errorMessage +  " "+ aInstanceHandle);
    }
    String pulsePageName = aPageName;
    if(StringUtils.isBlank(aPageName))
    {
      pulsePageName = "pyPulseMessages";
    }
    oLog.debug(String.format(debugMessageSuccess, "social messages."));
    return instanceOpener.getPulseMessages(aInstanceHandle, pulsePageName, storageInformation);
  }
  /**
   * Used only by open, and it throws BadClassDefinitionException where the other entry points
   * throw IllegalArgumentException for the same blank handle.
   */
  private void validateOpen(String aInstanceHandle) throws BadClassDefinitionException
  {
    if (StringUtils.isBlank(aInstanceHandle))
    {
      oLog.error("Cannot open the requested instance '" + aInstanceHandle + "': class group " + aInstanceHandle + " does not exist");
      throw new BadClassDefinitionException(aInstanceHandle, "class or class group " + aInstanceHandle + " does not exist");
    }
  }
  /**
   * The blank-handle guard for every public method except open.
   */
  private void validate(String aInstanceHandle)
  {
    if(StringUtils.isBlank(aInstanceHandle))
    {
      throw new IllegalArgumentException("A blank handle has been specified.");
    }
  }
  /**
   * Any nonzero count, negative ones included, counts as stored; only 0 sends a caller to the
   * fallback or to an exception.
   */
  private boolean isStoredInSecondaryStorage(ClipboardPage storageInformation)
  {
    return (storageInformation.getInteger("pxResultCount") != 0);
  }
}
