package com.lanritec.belvarex.session.internal.cep;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.cep.ICEPCachedInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a snapshot of the old values of a saved instance and, on save, creates
 * an event page when properties required by active event types have changed.
 *
 * @see ICEPCachedInfo
 */
public class CEPCachedInfoImpl implements ICEPCachedInfo
{
  private static final String VERSION=ModuleVersion.register("$Id: CEPCachedInfoImpl.java 102007 2014-08-22 05:43:35Z devuser $");

  /**
   * The shared CEPCachedInfoImpl instance
   */
  static private CEPCachedInfoImpl gInstance = null;

  /**
   * LogHelper for printing logs messages in BELVAREX log file
   */
  static private LogHelper gLogger = new LogHelper(CEPCachedInfoImpl.class);

  // Class constants
  /**
   * Constant used for representing event given when any property of class was updated.
   */
  private static final String INSTANCE_UPDATED_EVENT_TYPE = "pxInstanceUpdated";
  private static final String ASSIGN_WORKLIST_CLASS       = "Assign-Worklist";
  private static final String ASSIGN_WORKBASKET_CLASS     = "Assign-WorkBasket";
  private static final String LINK_ATTACHMENT_CLASS       = "Link-Attachment";
  private static final String PAGE_NAME_ASSIGNMENT        = "ASSIGNMENT";
  private static final String PAGE_NAME_ATTACHMENT        = "ATTACHMENT";
  private static final String PAGE_NAME_CURRENT           = "CURRENT";
  private static final String PAGE_NAME_PREVIOUS          = "PREVIOUS";

  public static final ICEPCachedInfo getInstance()
  {
    // The instance is created lazily without synchronization, so concurrent first calls can each
    // create an instance. The class keeps no per-instance state, so any of them behaves the same.
    if (gInstance == null)
    {
      gInstance = new CEPCachedInfoImpl();

    }
    return gInstance;
  }

  /**
   * Copies the properties required by the active event types from the primary page
   * into the snapshot page.
   *
   * @param aPrimaryPage
   * @param aOldWorkPage
   * @param aEventList
   * @param conInstance
   */
  private void createSnapshot(ClipboardPage aPrimaryPage, ClipboardPage aOldWorkPage, List<String> aEventList, CEPEventInfoConclusion conInstance)
  {
    // Fill a clipboard page with the current values of the properties of the primary instance
    ClipboardProperty propToCopy = null;
    Set<String> oldPropSet = null;
    Date currDate = new Date();

    for (String eventName : aEventList)
    {
      // Both the old-value and current-value properties are copied, because performEventEvaluation
      // compares the two sets against this snapshot.
      oldPropSet = conInstance.getActiveEventTypeOldValueProperties(eventName, currDate);
      if(oldPropSet != null && !oldPropSet.isEmpty())
      {
        for(String propName : oldPropSet)
        {
          propToCopy = aPrimaryPage.getIfPresent(propName);
          // Properties absent from the primary page are left out of the snapshot; on save,
          // compareProperties treats an absent value like an empty string.
          if (propToCopy != null)
            aOldWorkPage.put(propToCopy);
        }
      }
      oldPropSet = conInstance.getActiveEventTypeNewValueProperties(eventName, currDate);
      if(oldPropSet != null && !oldPropSet.isEmpty())
      {
        for(String propName : oldPropSet)
        {
          propToCopy = aPrimaryPage.getIfPresent(propName);
          if (propToCopy != null)
            aOldWorkPage.put(propToCopy);
        }
      }
    }

    if (gLogger.isDebugEnabled())
      gLogger.debug("EventProcessing(Debugging): Snapshot was created for an instance of primary class - '" + aPrimaryPage.getClassName() + "'.");
  }

  /*
   * This method assesses whether a saved page changed properties required by an
   * active event type and, if so, creates the event page.
   * @param aSavedInstance - ClipboardPage that was saved
   * @param aThread - thread the page was saved in
   */
  @Override
  public void performEventEvaluation(ClipboardPage aSavedInstance, IPRThread aThread)
  {
    try
    {
      // Only Work- descendants, Link-Attachment and the two assignment classes take part in event
      // processing; every other class returns here.
      if (   aSavedInstance == null
          || ! (   PREngineProvider.getData().getClassMap().isAncestorOf("Work-", aSavedInstance.getClassName())
                || aSavedInstance.getClassName().equals(LINK_ATTACHMENT_CLASS)
                || aSavedInstance.getClassName().equals(ASSIGN_WORKLIST_CLASS)
                || aSavedInstance.getClassName().equals(ASSIGN_WORKBASKET_CLASS)))
        return;


      // boolean to check if the event needs to be generated.
      boolean shouldEventBeCreated = false;
      //Boolean to check if the event is for correct work type
      boolean eventOFValidWorkType = false;

      List<String> aEventList = null;
      Set<String> oldPropSet = null;
      //If an event is generated it is either for assignment or attachment as the case may be.
      String aEventPage = null;
      Date currDate = new Date();

      CEPEventInfoConclusion conInstance =PREngineProvider.getExec().getConclusionCache().getCEPEventInfo(aSavedInstance.getClassName());

      //Get the EVENT_TYPE value
      if((aSavedInstance != null) && ( (aEventList = conInstance.getActiveEventTypes(currDate)) != null) && (!aEventList.isEmpty()))
      {
        //Snapshot of the old values taken before the save
        ClipboardProperty oldValue = aSavedInstance.getIfPresent("pyOldWorkPage");
        ClipboardPage aOldPage = null;

        //Without an old values snapshot there is nothing to compare against
        if(oldValue != null)
        {
          //Get the value page from this which is the old work page
          aOldPage = oldValue.getPageValue();

          // Compare old and new property values
          for (String eventName : aEventList)
          {

            // The instance-updated event type applies to any saved class. Other event types apply
            // only when an attachment or assignment refers to one of the work types returned for
            // that event.
            if (!eventName.equals(INSTANCE_UPDATED_EVENT_TYPE))
            {
              //Get the primary work type sets.
              Set<String> primaryWorkTypes = conInstance.getActiveEventTypeSecondaryWorkTypes(eventName,currDate);
              if(primaryWorkTypes != null)
              {
                for (String primaryWorkType : primaryWorkTypes)
                {
                  //If the instance is of type Link-Attachment and attachment is created on primary work type,
                  //then eventOfValidWorkType needs to be set.
                  if (aSavedInstance.getClassName().equals(LINK_ATTACHMENT_CLASS) 
                      && aSavedInstance.getStringIfPresent("pxLinkedClassFrom").equals(primaryWorkType))
                  {
                    eventOFValidWorkType = true;
                    aEventPage = "Attachment";
                    break;
                  }
                  //If the instance is of type Assign-WorkList/Assign-WorkBasket, then the work type
                  //should be checked for primary work.
                  else if((aSavedInstance.getClassName().equals(ASSIGN_WORKLIST_CLASS) ||
                           aSavedInstance.getClassName().equals(ASSIGN_WORKBASKET_CLASS)) 
                      && aSavedInstance.getStringIfPresent("pxRefObjectClass").equals(primaryWorkType))
                  {
                    eventOFValidWorkType = true;
                    aEventPage = "Assignment";
                    break;
                  }
                }
              }
            }

            // For a matching event, the old-value properties are checked first. The current-value
            // properties are checked only if none of those changed.
            if(eventName.equals(INSTANCE_UPDATED_EVENT_TYPE) || eventOFValidWorkType)
            {
              // Properties whose old values are required by this event type
              oldPropSet = conInstance.getActiveEventTypeOldValueProperties(eventName,currDate);

              if (gLogger.isDebugEnabled())
                gLogger.debug("EventProcessing(Debugging): OldValue required properties - " + oldPropSet);

              if(oldPropSet != null && !oldPropSet.isEmpty())
              {
                for(String propName : oldPropSet)
                {
                  // Missing properties on either page are handled by compareProperties, which
                  // treats an absent property like an empty string.
                  ClipboardProperty propOld = aOldPage.getIfPresent(propName);
                  ClipboardProperty propNew = aSavedInstance.getIfPresent(propName);
                  shouldEventBeCreated = compareProperties(propOld, propNew);
                  //If one of the properties is different, then an event needs to be created
                  if(shouldEventBeCreated)
                    break;
                }
              }

              //If the event is not set to be created, then check the properties whose current values are required.
              if(!shouldEventBeCreated)
              {
                // Properties whose current values are required by this event type
                oldPropSet = conInstance.getActiveEventTypeNewValueProperties(eventName,currDate);

                if (gLogger.isDebugEnabled())
                  gLogger.debug("EventProcessing(Debugging): Current value required properties - " + oldPropSet);

                if(oldPropSet != null && !oldPropSet.isEmpty())
                {
                  for(String propName : oldPropSet)
                  {
                    ClipboardProperty propOld = aOldPage.getIfPresent(propName);
                    ClipboardProperty propNew = aSavedInstance.getIfPresent(propName);
                    shouldEventBeCreated = compareProperties(propOld, propNew);
                    //Check if any of these properties has changed
                    if(shouldEventBeCreated)
                      break;
                  }
                }

              }
            }

            // The first changed property of any event stops all further checking, so a single
            // event page is created for the whole event list.
            if(shouldEventBeCreated)
              break;
          }

          if(shouldEventBeCreated)
          {
            // The event page receives the full active event list and not only the event that
            // matched.
            createCEPEventPage(aOldPage, aSavedInstance, aThread, aEventList,aEventPage);
            if (gLogger.isDebugEnabled())
              gLogger.debug("EventProcessing(Debugging): An event is generated for an instance update/delete/insert. Primary class - '" + aSavedInstance.getClassName() + "'");
          }
          else
          {
            if (gLogger.isDebugEnabled())
              gLogger.debug("EventProcessing(Debugging): Event generation skipped for " + aSavedInstance.getClassName() + " with event list - " + aEventList);
          }

          // The old values snapshot is no longer needed; remove it from the top level
          aSavedInstance.remove(".pyOldWorkPage");
        }

      }
    }
    catch (BadClassDefinitionException e)
    {
      // If class is not proper, log a warning and continue
      gLogger.warn("Bad class instance, encountered during event processing. Ignoring.");
    }


    //If any other exception is caught, then continue without throwing the exception.
    catch (Exception e)
    {
      // This message reads aSavedInstance, which is non-null here because a null page returns
      // before any call that can throw.
      gLogger.warn("Some error occured during event evaluation for object save of class " + aSavedInstance.getClassName() + ". Ignoring this event creation.");
    }
  }

  /**
   * Creates the temporary Pega-Event-system page describing the event and
   * records its name on the saved instance.
   *
   * @param aOldPage
   * @param aNewPage
   * @param aThread
   * @param aEventList
   * @param aEventPage   null for the primary work page, otherwise "Attachment" or "Assignment".
   */

  private void createCEPEventPage(ClipboardPage aOldPage, ClipboardPage aNewPage, IPRThread aThread, List<String> aEventList,String aEventPage)
  {
    //Event needs to be created
    String tempPageName = "pyTempCEPEvent" + System.currentTimeMillis();
    PublicAPI tools = aThread.getPublicAPI();

    // Without a PublicAPI on the thread, no event page is created and pyCEPEventCreated is left
    // unset.
    if(tools != null)
    {
      ClipboardPage changedPropsPage = tools.createPage("Pega-Event-system", tempPageName);

      changedPropsPage.getProperty("pxEventSource").setValue("PRPC");

      StringBuilder eventTypeCSV = new StringBuilder();

      if (aEventList != null && aEventList.size() > 0)
      {
        for (String eventName : aEventList)
          eventTypeCSV.append(eventName).append(",");
        // Remove last comma
        eventTypeCSV.setLength(eventTypeCSV.length() - 1);
      }
      changedPropsPage.getProperty("pxEventType").setValue(eventTypeCSV.toString());
      changedPropsPage.getProperty("pxPrimaryClass").setValue(aNewPage.getClassName());


      // Create new page for storing values.
      ClipboardPage eventValPage = aThread.createPage(aNewPage.getClassName(), "");

      //copy pxObjClass field to eventsPage
      eventValPage.putString("pxObjClass", aNewPage.getProperty("pxObjClass").getStringValue());

      // Copy instance key to eventsPage
      eventValPage.putString("pzInsKey",aNewPage.getProperty("pzInsKey").getStringValue());

      // Put old page and current page into pyEventData.
      // If the assignment instance is updated then add the current page into pyEventData.ASSIGNMENT
      // If the attachment instance is updated then add the current page into pyEventData.ATTACHMENT
      if(aEventPage == null)
      {
        changedPropsPage.getProperty("pyEventData").add(PAGE_NAME_PREVIOUS,aOldPage);
        changedPropsPage.getProperty("pyEventData").add(PAGE_NAME_CURRENT,eventValPage);
      }
      else if(aEventPage.equals("Attachment"))
        changedPropsPage.getProperty("pyEventData").add(PAGE_NAME_ATTACHMENT, eventValPage);
      else if(aEventPage.equals("Assignment"))
        changedPropsPage.getProperty("pyEventData").add(PAGE_NAME_ASSIGNMENT, eventValPage);


      if (gLogger.isDebugEnabled())
      {
        gLogger.debug("EventProcessing(Debugging): Event list for '" + aNewPage.getClassName() + "' - " + aEventList);
        gLogger.debug("EventProcessing(Debugging): Temporary page generated on clipboard - " + tempPageName);
        gLogger.debug("EventProcessing(Debugging): Event Info : " + changedPropsPage.getXML());
      }


      // Throw away the event values page from the thread
      aThread.removePage(eventValPage);

      // Record into the instance that an event will be generated later
      aNewPage.putString("pyCEPEventCreated", tempPageName);
    }
  }

  /**
   * Routine for comparing various simple and complex/list object properties.
   * This routine walks through page, page list and page group values when required
   * and compares them with the old values.
   * This routine is called recursively, when needed to dig into nested components.
   * @param aOldProp
   * @param aNewProp
   * @return true if the values differ
   */

  public boolean compareProperties(ClipboardProperty aOldProp, ClipboardProperty aNewProp)
  {

    // Returning false for both the properties being null
    if (aNewProp == null && aOldProp == null)
      return false;

    // If one of the properties is null, return true unless the other is an empty string
    if( (aNewProp != null && aOldProp == null) || (aOldProp != null && aNewProp == null))
    {
      if(aOldProp == null)
      {
        // A property missing on one side counts as unchanged when the other side is an empty
        // string value, so a property that was never set and one set to "" compare equal.
        if(aNewProp.getMode() == 's' && aNewProp.getStringValue().equals(""))
          return false;
        return true;
      }
      else if(aNewProp == null)
      {
        if(aOldProp.getMode() == 's' && aOldProp.getStringValue().equals(""))
          return false;
        return true;
      }
    }

    // Both properties are non-null here, because the one-null cases returned above.
    char theModeoldProp = aOldProp.getMode(); 
    char theModenewProp = aNewProp.getMode();

    String valueOld = null;
    String valueNew = null;

    // A change of mode, for example from a single value to a value list, always counts as a
    // difference.
    if(theModeoldProp != theModenewProp)
      return true;

    switch(theModeoldProp)
    {

      case 'L':
      case 'G':
        // Lists and groups of pages with different sizes differ without looking inside. With equal
        // sizes the elements are compared pairwise in iteration order, so the same pages in a
        // different order count as a change.
        if(aOldProp.size() != aNewProp.size())
          return true;
        Iterator itrold = aOldProp.iterator();
        Iterator itrnew = aNewProp.iterator();

        ClipboardProperty listPageold = null;
        ClipboardProperty listPagenew = null;
        while(itrnew.hasNext())
        {
          if(!itrold.hasNext())
            return true;
          listPageold = (ClipboardProperty)itrold.next();
          listPagenew = (ClipboardProperty)itrnew.next();
          if(compareProperties(listPageold,listPagenew))
            return true;
        }
        break;

      case 'l':
      case 'g':
        // Value lists and groups use the same size check and pairwise order as page lists, but
        // compare string values instead of recursing.
        if(aOldProp.size() != aNewProp.size())
          return true;
        itrold = aOldProp.iterator();
        itrnew = aNewProp.iterator();

        while(itrnew.hasNext())
        {
          if(!itrold.hasNext())
            return true;
          valueOld = ((ClipboardProperty)itrold.next()).getStringValue();
          valueNew = ((ClipboardProperty)itrnew.next()).getStringValue();
          //If the old value is set and differs from the new value, return true.
          if(valueOld != null && !valueOld.equals(valueNew))
            return true;
        }
        break;

      case 'S':
        ClipboardProperty propValNew = null;
        ClipboardProperty propValOld = null;
        // Only the properties present on the new page are walked, and each is looked up by name on
        // the old page; a property on the new page that has no match on the old page counts as a
        // change.
        itrnew = aNewProp.getPageValue().entrySet().iterator();
        while(itrnew.hasNext())
        {
          propValNew = (ClipboardProperty)((Map.Entry)itrnew.next()).getValue();
          String propName = propValNew.getName();
          propValOld = aOldProp.getPageValue().getIfPresent(propName);
          if(propValOld == null)
            return true;
          if(compareProperties(propValOld,propValNew))
            return true;
        }
        break;

      case 's':
        // An old string value of null counts as unchanged whatever the new value is; otherwise
        // equality decides, so "A" against "a" is a change.
        if(aOldProp.getStringValue() == null || aOldProp.getStringValue().equals(aNewProp.getStringValue()))
          return false;
        return true;
      // Any mode not handled above is reported as changed, so an unknown kind of property can
      // trigger an event but never suppresses one.
      default:
        return true;
    }

    // Reached only after every nested element compared equal.
    return false;

  }

  /*
   * This method takes a snapshot of the properties required by the active event
   * types and stores it in .pyOldWorkPage of the primary page.
   * @param aPrimaryPage - ClipboardPage to take the snapshot of
   * @param aThread - thread used to create the snapshot page
   * @param aForceOldSnapShotOverwrite - replace an existing snapshot
   */
  @Override
  public void handleEventProcessing(ClipboardPage aPrimaryPage, IPRThread aThread, boolean aForceOldSnapShotOverwrite)
  {
    try
    {
      if (   aPrimaryPage == null
          || ! (   PREngineProvider.getData().getClassMap().isAncestorOf("Work-", aPrimaryPage.getClassName())
                || aPrimaryPage.getClassName().equals(LINK_ATTACHMENT_CLASS)
                || aPrimaryPage.getClassName().equals(ASSIGN_WORKLIST_CLASS)
                || aPrimaryPage.getClassName().equals(ASSIGN_WORKBASKET_CLASS)))
        return;

      List<String> aEventList = null;
      CEPEventInfoConclusion conInstance = PREngineProvider.getExec().getConclusionCache().getCEPEventInfo(aPrimaryPage.getClassName());

      // There are no active event types, so no snapshot is needed and the page is left unchanged.
      if(((aEventList = conInstance.getActiveEventTypes(null)) == null) || (aEventList.isEmpty()))
        return;

      boolean createSnapShot = false;

      // An existing snapshot is kept unless an overwrite is forced, so the values stay those from
      // before the first change and are not replaced by intermediate edits.
      if (aPrimaryPage.getIfPresent("pyOldWorkPage") == null)
        createSnapShot = true;

      else if (aForceOldSnapShotOverwrite)
      {
        aPrimaryPage.remove("pyOldWorkPage");
        createSnapShot = true;
      }

      // Without a thread, no snapshot page can be created. If the overwrite was forced, the old
      // snapshot has already been removed and no new one is added.
      if (createSnapShot && aThread != null)
      {
        // The snapshot page is created with class $ANY, so it can hold properties of any class.
        ClipboardPage oldValuesSnapshotPage = aThread.createPage("$ANY", "");
        createSnapshot(aPrimaryPage, oldValuesSnapshotPage, aEventList, conInstance);

        // Keep the old values on the primary page for comparison when it is saved.
        aPrimaryPage.putPage("pyOldWorkPage", oldValuesSnapshotPage);
      }
    }

    catch (BadClassDefinitionException e)
    {
      // If class is not proper, log a warning and continue
      gLogger.warn("Bad class, encountered during event processing. Ignoring.");
    }
    //If any other exception is caught, then continue without throwing the exception.
    catch (Exception e)
    {
      // Any failure is logged and swallowed, so a save never fails because of event processing.
      gLogger.warn("Some error occured during event evaluation for object save of class " + aPrimaryPage.getClassName() + ". Ignoring this event creation.");
    }   
  }
}
