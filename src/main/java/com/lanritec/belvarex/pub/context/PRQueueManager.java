package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

/**
 * An interface to the Queue Manager of BelvaRex. It is possible
 * to access this via a Java call or via a rule if the access is
 * from a class. An example of the Java code that needs to be written
 * to access this interface is as follows -
 * <pre><code>
 * ServletExecutionThread thread ;
 * PRQueueManager queueManager ;
 *
 * thread = (ServletExecutionThread) ServletExecutionThread.getCurrentThread()
 * if(thread != null)
 * queueManager = thread.getQueueManager() ;
 * </code></pre>
 * <p>
 * There is an example of how to access this from a rule shown in the enqueue method under PRQueuePrimitive.
 * Depending on whether you need to enqueue a property value or a page or a class to the queue, the way to access
 * the queue namager differs slightly. In the example above, we have shown you the way to access the queue manager
 * when you need to enqueue a pages to the queue.
 * <p>
 * PRQueueManager has an internal queue. When you call any of the enqueue methods of the Queue Manager, there
 * are 2 possibilities. Either the entry is enqueued directly to the database or it is enqueued internally.
 * This is determined by the ServiceLevel attribute of the queueprocessor. Note the following - If the Service
 * Level is greater than 0, then all the enqueued entires are added to the internal system queue, else added
 * directly to the database. If you need to directly enqueue the entry to the database when ServiceLevel is greater 
 * than 0, then when you invoke any of the enqueue methods of the Queue Manager, you need to reset the variable
 * THREAD_ENQUEUE_ONLY in the requestor. The method to reset this variable in the requestor varies depending 
 * on whether the thread that is running is a ServletExecutionThread or a JavaStepThread. 
 * <p>
 * To do this for a ServletExecutionThread use this code :
 * <pre><code>
 * PRThread thread = ServletExecutionThread.getCurrentThread() ;
 * thread.getRequestor().setThreadVariable("THREAD_ENQUEUE_ONLY",Boolean.FALSE) ; 
 * </code></pre>
 * To do this for a JavaStepThread use this code :
 * <pre><code>
 * PRThread thread = JavaStepThread.getCurrentThread() ;
 * PRRequestor requestor = thread.newRequestor();
 * requestor.setThreadVariable("THREAD_ENQUEUE_ONLY",Boolean.FALSE) ;
 * </code></pre>
 * <p>
 * The external queue manager that we will refer to as club may be accessed if the ServiceLevel of the queueprocessor
 * is set to 2. The way to communicate to the external club queue manager is shown above. 
 *
 */

public interface PRQueueManager
{

    /**
     * Put this data rule page in the queue. The page must have the following properties set in the page :
     * 1. pyActionReference - Describes the name of the action to performed when executing an item in the queue.
     * So for an example, if you added a data rule page Data-Queue-List to the queue, the pyActionReference
     * would be set to DataRule. Then when the item gets dequeued, the doAction will perform the action as if
     * it had the form DataRuleInstance.OpenDataRule(). Another possible value could be "FlowAction", which
     * if set, would get executed as if it had the form FlowAction:AddFlowAction()
     * 2. pyFactoryClass - Describes the class associated with these rules. In this case, it will be Data-Queue-List
     * 3. pxGroupID - An identifier to distinguish this entry in the queue
     * 4. pxLabel - A human readable description of the work to be done
     * 5.. What other properties you need to set depends on what pyActionReference you set in #1
     *
     *
     * @param page The Data Rule Page to enqueue
     * @return guidOfTheInstance to indicate a success or a null String to indicate
     * a failure. If null, then check the internal error collection using hasErrors method
     * and get the exact error message using the method getErrorMessage()
     * @throws                com.lanritec.belvarex.pub.database.DatabaseException
     */
    public String enqueue(final ClipboardPage page) throws DatabaseException;


    /**
     * A variation of the enqueue method. This method has a second param that dictates whether or
     * not to suppress a system error when a data rule is not found. The data rule could
     * be invalid if it is being dequeued while its parent class is undergoing revision.
     * Setting this boolean to true will suppress an error message.
     *
     * @param page  The Data Rule Page to enqueue
     * @param isDequeueOnUpdateOnly Whether to suppress a system error when a data rule is invalid
     * @return guidOfTheInstance to indicate a success or a null String to indicate
     * a failure. If null, then check the internal error collection using hasErrors method
     * and get the exact error message using the method getErrorMessage()
     * @throws                com.lanritec.belvarex.pub.database.DatabaseException
     */
    public String enqueue(final ClipboardPage page, boolean isDequeueOnUpdateOnly) throws DatabaseException;


    /**
     * Enqueues an item to the database, skipping enqueue in memory.   Can be
     * dequeued with dequeueForUpdate or iterator, but not repair since it is
     * not in memory.
     * <p>
     * For more parameters on the page, check the JavaDoc of the enqueue method.
     *
     * @param page page to enqueue
     * @return guidOfTheInstance to indicate a success or a null String to indicate
     * a failure. If null, then check the internal error collection using hasErrors method
     * and get the exact error message using the method getErrorMessage()
     * @throws  DatabaseException any underlying database exceptions
     *
     */
    public String enqueueDeferred(ClipboardPage page) throws DatabaseException;

    /**
     * Enqueues an item to the database, skipping enqueue in memory.   Can be
     * dequeued with dequeueForUpdate or iterator, but not repair since it is
     * not in memory.
     * <p>
     * For more parameters on the page, check the JavaDoc of the enqueue method.
     *
     * @param page page to enqueue
     * @param skipDebugRequestCheck determines if the debug request flag is checked
     * @return guidOfTheInstance to indicate a success or a null String to indicate
     * a failure. If null, then check the internal error collection using hasErrors method
     * and get the exact error message using the method getErrorMessage()
     * @throws  DatabaseException any underlying database exceptions
     *
     */
    public String enqueueDeferred(ClipboardPage page, boolean skipDebugRequestCheck) throws DatabaseException;

    /**
     * Grab the information from the queue. dequeue and lock the item in the in-memory
     * queue. The highest priority item will be locked and delivered.
     * When the item is done processing, make sure to remove it using the Update method
     * with an appropriate flag.
     * <pre><code>
     *  <br>code fragment
     *  <br>------------
     *  <br>StringMap options = new StringMap() ;
     *  <br>options.put("Remove","False") ;
     *  <br>PRQueueManager queueManager ;
     *  <br>
     *  <br>ClipboardPage item = queueManager.dequeue("Data-Queue-List",options) ;
     *  <br>
     *  <br>.
     *  <br>.
     *  <br>queueManager.update() ;
     *  </code></pre>
     *
     * @param queueName A unique identifier for this work in the queue
     * @param options key/value pairs that dictate how to proceed
     * @return ClipboardPage which is to be dequeued
     */
    public ClipboardPage dequeue(String queueName, StringMap options);

    /**
     * Grab and lock the information from the queue. This method locks the item in the queue for further processing
     * till the commit is made. Any other queuemanager attempting to lock this item would fail.
     *
     * @param queueName A unique identifier for this work in the queue
     * @return ClipboardPage which is to be dequeued
     */
    public ClipboardPage dequeueForUpdate(String queueName);

    /**
     * Grab and lock the information from the queue. This method locks the item in the queue for further processing
     * till the commit is made. Any other queuemanager attempting to lock this item would fail.</br>
     * <p>The method also allows to provide options to dequeue the items </p>
     * The default behaviour is as follows<br/>
     * <br>pyItemStatus - Immediate +++ </br>
     * <br>pxProcessBy - Less than current time</br>
     * <br>Duration - 5minutes </br>
     * <br>Order by pxAgeInQueue then pxQueueTime<br/>
     * <br><br/>
     * Using options one could modify this behaviour
     *<br>pyItemStatus - while adding the pyItemStatus - options are <br/>
     *"Scheduled" - to pick items whose status is Scheduled.+++</br>
     *"Immediate" - to pick items whose status is Immediate.</br>
     *"Success" - to pick items whose status is Success.</br>
     *<br><br/>
     *
     *  Default value is Immediate<br/><br/>
     *
     * If the option "Deferred" is set to "True" , then the items from JMS are considered.<br/>
     * For JMS the pyItemStatus and pxProcessBy is not considered. Only pxAgeInQueue and pxQueueTime is
     * considered for ordering. The immediate status is not applicable for JMS <br/><br/>
     *
     * Duration is the time for which the items are picked. This is obtained based on pxProcessBy time but allows user
     * to control the duration by overriding the default.<br/><br/>
     *
     * The default duration is 5 minutes which maps to accuracy 1 second in terms of pxProcessed which ends up in same
     * ordering as default. By setting the duration for higher time, we can reap the benefits of pyActionList.</br><br/>
     * For example below we have two classes one for activities for Country India and other for Country China<br/><br>
     *
     * DataToDarmstadt Activity,
     * DataToYawata Activity <br/>
     * <pre><code>
     * 1. 100 items for Class With class TestIndia <br/>
     * 2. 100 items for Class With class TestChina <br/><br/>
     * </code></pre>
     *
     * By default the ordering would put the above order. If one has to order by
     * class first , then country by modifying pyActionList as below it can be made to work<br/><br/>
     *
     *  For Class TestChina   example Set pyActionList to "1" <br/><br/>
     *  For Class TestIndia   example Set pyActionList to "2"<br/><br/>
     *              Both the class should have the pxProcessedBy defined and set the value to pxSchedTime</br><br/>
     *
     * Set the option "Duration" to suppose 3seconds. Then the item with ProcessedBy < CurrentTime + 3seconds is
     * considered.The pxProcessed time for all the activities become current time; so we order by action list
     * and time when enqueued and all activities of TestChina are picked up followed by TestIndia items. For TestIndia
     * before the ProcessedBy is updated to CurrentTime + X then current time also could be changed to current + x<br/><br/>
     *
     * Without Durtion the pxProcessedBy time of the TestIndia items would remain same and it would be less than
     * the pxProcessedBy Time of TestChina so TestIndia item which does not have higher pyActionList value gets picked.
     * Wiht our changes the TestIndia Activity is picked up as it has hihger pyActionList but the items from TestChina is
     * picked up once for china class i.e when it is crossing the first 3 seconds(Provided TestChina's pxProcesedBy is not
     * updated while picking the activity) and since that is not updated the second time that class entries wont be considered
     * as the pxProcessedBy time would be updated and become greater then current+x timesatmp<br/><br/>
     *
     * For the users who prefer more control and definitely at time performance it is advisable to make use of
     * pxProcesedBy and use first until the items become Success.
     *
     * @param queueName A unique identifier for this work in the queue
     * @param options DSet of the Strings to dictate how to proceed
     * @return ClipboardPage the first available page that can be locked by this
     * queuemanager instance
     */
    public ClipboardPage dequeueForUpdate(String queueName, StringMap options);


    /**
     * Get the highest priority item from in-memory queue for iteration or
     * dequeue.
     * <p>
     * This method is the same as the dequeue method, except that the item is not
     * locked and gives no option to set the status of the entry.  The user is
     * responsible for removing this entry from the queue when it has finished
     * processing.
     *
     * @param queueName unique identifier for this work in the queue
     * @return ClipboardPage first available page that is unlocked in the queue
     */
    public ClipboardPage dequeue(String queueName);


    /**
     * Commits the work in the operation of Enqueue/Dequeue/Update/Delete from
     * the queue manager.  Calling commit by itself will not flush any of this
     * information to the database.  If the queue processor setting Service Level
     * is greater than 0, then the information is flushed to the in-memory queue ;
     * otherwise it goes to the system database.  Call it only when the queue manager
     * has not encountered an error whilst trying to process the information.
     * You may have to decide where between processing steps that you would insert
     * this call.
     *
     * @throws DatabaseException any underlying database exceptions
     */
    public void commit() throws DatabaseException;


    /**
     * This rolls back the work done in the operation of Enqueue/Dequeue/Update/Delete from
     * the queue manager.
     * If the queue processor setting Service Level is greater than 0, then the information
     * in the in-memory queue goes back to to its original state.
     * Call it only when the queue manager has encountered an error whilst trying to
     * process the information.
     *
     * @throws DatabaseException any underlying database exceptions
     */
    public void rollback() throws DatabaseException;


    /**
     * Mark an item as broken process as locked resources for this work item cannot be retried
     *
     *
     * @param queueName - name of the queue to rollback
     * @throws DatabaseException any underlying database exceptions
     *
     */
    public void rollback(String queueName) throws DatabaseException;


    /**
     * Reload all in-memory queue items from database so it matches most recent data.
     * Most likely used if commit or rollback fails and in-memory queue is now in unknown state.
     *
     * @param queueName
     * @throws com.lanritec.belvarex.pub.database.DatabaseException
     */
    public boolean repair(String queueName) throws DatabaseException;

    /**
     * Repair in-memory queue from deleted deferred items.
     *
     * @param queueName all items of that queue type are reloaded.
     * @throws DatabaseException any underlying database exceptions
     */
    public boolean repairDeferred(String queueName) throws DatabaseException;

    /**
     * Get an iterator for iterating over Advisors in the in-memory queue while
     * they are not in the system database. This approach gives no option
     * to set the pyItemStatus property, nor does it alter how the list should
     * be prioritized or sorted.
     * <p>
     * An item retrieved from the iterator can be removed from the queue by calling
     * <code>PRQueueEntry.remove()</code>
     * <p>
     * The list will not contain processed items or ones that are marked broken.
     *
     * @param queueName the queue name to be dequeued
     * @return a PRQueueIterator an iterator over the items till they are not in
     * the database
     */
    public PRQueueIterator iterator(String queueName);


    /**
     * Get an iterator for iterating over Advisors in RUN_ON:From state.For this state it is
     * mandatory to provide exact class for which this should run and you should ensure the
     * queue rows is having class in queue data table. Else run on:from rules is not picked
     * for processing from the systemqueue database table.
     * <p>
     * An item retrieved from the iterator can be removed from the queue by calling
     * <code>PRQueueEntry.remove()</code>
     * 
     * @param queueName The queue name to be dequeued
     * @param Classname Filters for the given class
     * @return a PRQueueIterator an iterator over the items till they are not in
     * the database
     */
    public PRQueueIterator iterator(String queueName, String Classname);


    /**
     * Get an iterator for iterating over Advisors in the in-memory queue while
     * they are not in the system database. This approach gives no option
     * to set the pyItemStatus property, nor does it alter how the list should
     * be prioritized or sorted.
     * <p>
     * An item retrieved from the iterator can be removed from the queue by calling
     * <code>PRQueueEntry.remove()</code>
     * <p>
     * The default behaviour is as follows
     * <br>pyItemStatus = Immediate</br>
     * <br>pxProcessBy = Less than current time</br>
     * <br>Order by pxAgeInQueue then pxQueueTime</br>
     * <br>Using options one could modify this behaviour  by passing below options <br/>
     * pyItemStatus - Scheduled,Immediate or Success<br/>
     * pxProcessedBy - Less than current time<br/>
     * <p>
     * The list will not contain processed items or ones that are marked broken.
     *
     * @param queueName the queue name to be dequeued
     * @param  classNameOrStatus is 1st token of String this is done for backward incompatible.
     *  If the input not token of :: treat as classnamne else status.
     *  If status it should be Immediate,Scheduled or Success
     *  If classname In future if needed more string we could make options but currently acceptable.
     * @return a PRQueueIterator an iterator over the items till they are not in
     * the database
     */
    public PRQueueIterator iterator(String queueName, String classNameOrStatus, StringMap options);


    /**
     * Get an iterator over the list of advisors that are still in the engine
     * memory.  The retreival of the items is implementation dependent and
     * <i>not</i> dependent on priority.
     * <p>
     * <b>Additional note</b>: This method with signature as below should
     * be used where the When rule creates an entry in queue. The entry class should be passed as an option
     * <br> <b>Options</b> : If the option <code>"pxObjClass"</code> is not passed then it is assumed it is runon:from
     * when this option is passed it is run on:when
     * </p>
     *
     * @param queueName - the queue to iterate over
     * @param options - key/value item pairs that in some way influence the items returned
     * @return a PRQueueIterator over the items in the queue
     */
    public PRQueueIterator iterator(String queueName, StringMap options);



  /**
   * Get the first item from the list of advisors that are still in the engine
   * memory.  The retreival of the item is implementation dependent and
   * <i>not</i> dependent on priority.
   *<br>
   *Note: This method with signature as below should
   * be used where the exact queue entry class to be done. This will be typically used for
   * Report Generators when pxGenerator is a class name
   * <p>
   * The default behaviour is as follows
   * <br>pyItemStatus = Immediate</br>
   * <br>pxProcessBy = Less than current time</br>
   * <br>Order by pxAgeInQueue then pxQueueTime</br>
   * <br>Using options one could modify this behaviour  by passing below options <br/>
   * pyItemStatus - Scheduled,Immediate or Success<br/>
   * pxProcessedBy - Less than current time<br/>
   * <p>
   * The list will not contain processed items or ones that are marked broken.
   *
   * @param queueName - the queue to iterate over
   * @param  classNameOrStatus is 1st token of String this is done for backward incompatible.
   * If the input not token of :: treat as classnamne else status.
   * If status it should be Immediate,Scheduled or Success
   * If classname In future if needed more string we could make options but currently acceptable.
   * @param options - key/value item pairs that in some way influence the first item returned
   * @return ClipboardPage - the first item in the queue
   */
    public ClipboardPage getFirst(String queueName,String classNameOrStatus,StringMap options);


    /**
     * Get the first item from the list of advisors that are still in the engine
     * memory.  The retreival of the item is implementation dependent and
     * <i>not</i> dependent on priority.
     * <br>
     * Note : This method with signature as below should 
     * be used where the When rule creates an entry in queue. The entry class should be passed as an option
     * <br> <b>Options</b> : If the option <code>"pxObjClass"</code> is not passed then it is assumed it is runon:from
     * when this option is passed it is run on:when
     * <p>
     * The list will not contain processed items or ones that are marked broken.
     *
     * @param queueName - the queue to iterate over
     * @param options - key/value item pairs that in some way influence the first item returned
     * @return ClipboardPage - the first item in the queue
     */
    public ClipboardPage getFirst(String queueName, StringMap options);

    /**
     * Update an item in the system datqbase queue. This puts the processed
     * item to the database, simultaneoulsy removing the lock. Should be called
     * once the item has been processed successfully.  The following property is mandatory.
     * <br> <b>pyItemStatus</b> The status of the queued item. e.g. Success
     * </p>
     * @throws DatabaseException
     */
    public void update(final ClipboardPage page) throws DatabaseException;


    /**
     * Update a queued item where entry is only in database, not memory.
     * <p>
     * This method of updating entries in memory queue is not recommended.
     * Instead add a post commit hook.
     * <p>
     * <b>OBSOLETE</b>
     *
     * @param page page to update in queue
     * @throws DatabaseException if there is a database error
     */
    public void updateDeferred(final ClipboardPage page) throws DatabaseException;


    /**
     * Update an item in the system database queue. This puts the processed
     * item to the database, simultaneoulsy removing the lock. Should be called
     * once the item has been processed successfully. The following property is mandatory.
     * <br> <b>pyItemStatus </b>The status of the queued item. e.g. Success
     *<br> If the update has to be suppressed set the boolean flag to false. This is useful where the
     * query needs to be updated asychronously  for example.
     * <p>
     * This is not recommended for new development. Instead add a post commit hook
     * to the page to do post processing on a queue item after commit.
     *
     *
     * @throws DatabaseException
     */
    public void updateDeferred(ClipboardPage page, boolean isdbupdate) throws DatabaseException;


    /**
     * Update item in system database queue. This puts the processed
     * item to the database, simultaneoulsy removing the lock. Should be called
     * once the item has been processed successfully.  The following property is mandatory.
     * <br> <b>pyItemStatus</b> The status of the queued item. e.g. Success.
     * </p>
     * @throws DatabaseException
     */
    public void update() throws DatabaseException;


    /**
     * Check to see if there is item currently locked.
     * <p>
     * The exact locked item can be retrieved by invoking the getLockedItem
     * method call, or it can be updated by invoking the update method call.
     *
     *
     * @return boolean flag to indicate if there exists a locked item.
     */
    public boolean hasLockedItem();


    /**
     * The locked item in memory that is available for processing or update
     *
     * @return the locked item
     */
    public ClipboardPage getLockedItem();


    /**
     * Adds error message to the errormessage collection. It is expected that the
     * error messages added here would be defined in the rule resources for proper
     * translation.
     *
     * @param errorMessage String describing the error
     */
    public void addErrorMessage(String errorMessage);


    /**
     * Adds error description, in addition to the error message that will typically
     * provide an explanation.
     *
     * @param errorMessage      String describing the error
     * @param errorDescription  Throwable with additional information on the error
     */
    public void addErrorMessage(String errorMessage, Throwable errorDescription);

    /**
     * Set the useRequestorId that determines whether to use the Requestor Id or
     * not when enqueuing a work in the queue
     */
    public void setUseRequestorId(boolean aUse);


    /**
     * Delete items from both the in-memory queue and from the system database
     * where the queue entry key, a logical OR and AND comparison
     *
     * @throws                com.lanritec.belvarex.pub.database.DatabaseException
     */
    public void delete(final String queueName) throws DatabaseException;


    /**
     * Delete items where entry is only in database, not memory.
     * <p>
     * This method of deleting entries in memory queue is not recommended.
     * Instead add a post commit hook.
     *
     * @throws DatabaseException
     */
    public void deleteDeferred(String queueName) throws DatabaseException;


    /**
     * Get the next run time for the Advisor.  In a way, this can function as a
     * replacement to the checkDueRules action.
     *
     * @param  advisor the Advisor object
     * @return Date the first time this Advisor will be run
     */
    public Date getNextExecutionDateTime(ClipboardPage advisor);


    /**
     * Put this data rule page in the queue. The page must have the following properties set in the page :
     * 1. pyActionReference - Describes the name of the action to performed when executing an item in the queue.
     * So for an example, if you added a data rule page Data-Queue-List to the queue, the pyActionReference
     * would be set to DataRule. Then when the item gets dequeued, the doAction will perform the action as if
     * it had the form DataRuleInstance.OpenDataRule(). Another possible value could be "FlowAction", which
     * if set, would get executed as if it had the form FlowAction:AddFlowAction()
     * 2. pyFactoryClass - Describes the class associated with these rules. In this case, it will be Data-Queue-List
     * 3. pxGroupID - An identifier to distinguish this entry in the queue
     * 4. pxLabel - A human readable description of the work to be done
     * 5.. What other properties you need to set depends on what pyActionReference you set in #1
     *
     *
     * @param page The Data Rule Page to enqueue
     * @return guidOfTheInstance to indicate a success or a null String to indicate
     * a failure. If null, then check the internal error collection using hasErrors method
     * and get the exact error message using the method getErrorMessage()
     * @throws                com.lanritec.belvarex.pub.database.DatabaseException
     */
    public String enqueueLightWeight(final ClipboardPage page) throws DatabaseException;

    /**
     * Enqueues an item to the database, skipping enqueue in memory.   Can be
     * dequeued with iterator, but not repair since it is not in memory.
     * <p>
     * For more parameters on the page, check the JavaDoc of the enqueue method.
     *
     * @param page page to enqueue
     * @return guidOfTheInstance to indicate a success or a null String to indicate
     * a failure. If null, then check the internal error collection using hasErrors method
     * and get the exact error message using the method getErrorMessage()
     * @throws  DatabaseException any underlying database exceptions
     *
     */
    public String enqueueLightWeightDeferred(final ClipboardPage page) throws DatabaseException;


    /**
     * Grab the information from the queue. dequeue and lock the item in the in-memory
     * queue. The highest priority item will be locked and delivered.
     * When the item is done processing, make sure to remove it using the Update method
     * with an appropriate flag.
     * <pre><code>
     *  <br>code fragment
     *  <br>------------
     *  <br>StringMap options = new StringMap() ;
     *  <br>options.put("Remove","False") ;
     *  <br>PRQueueManager queueManager ;
     *  <br>
     *  <br>ClipboardPage item = queueManager.dequeueLightWeight("Data-Queue-List",options) ;
     *  <br>
     *  <br>.
     *  <br>.
     *  <br>queueManager.update() ;
     *  </code></pre>
     *
     * @param queueName A unique identifier for this work in the queue
     * @param options key/value pairs that dictate how to proceed
     * @return ClipboardPage which is to be dequeued
     */
    public ClipboardPage dequeueLightWeight(String queueName, StringMap options);

    /**
     * Get an iterator for iterating over Advisors in the in-memory queue while
     * they are not in the system database. This approach gives no option
     * to set the pyItemStatus property, nor does it alter how the list should
     * be prioritized or sorted.
     * <p>
     * An item retrieved from the iterator can be removed from the queue by calling
     * <code>PRQueueEntry.remove()</code>
     * <p>
     * The default behaviour is as follows
     * <br>pyItemStatus = Immediate</br>
     * <br>pxProcessBy = Less than current time</br>
     * <br>Order by pxAgeInQueue then pxQueueTime</br>
     * <br>Using options one could modify this behaviour  by passing below options <br/>
     * pyItemStatus - Scheduled,Immediate or Success<br/>
     * pxProcessedBy - Less than current time<br/>
     * <p>
     * The list will not contain processed items or ones that are marked broken.
     *
     * @param queueName the queue name to be dequeued
     * @return a PRQueueIterator an iterator over the items till they are not in
     * the database
     */
    public PRQueueIterator lightWeightIterator(String queueName, StringMap options);

    /**
     * Get an iterator for iterating over Advisors in the in-memory queue while
     * they are not in the system database. This approach gives no option
     * to set the pyItemStatus property, nor does it alter how the list should
     * be prioritized or sorted.
     * <p>
     * An item retrieved from the iterator can be removed from the queue by calling
     * <code>PRQueueEntry.remove()</code>
     *
     * The searchQuery should be a valid sql query starting with uppercase WHERE.
     *
     * The default behaviour is as follows
     * <br>pyItemStatus = Immediate</br>
     * <br>pxProcessBy = Less than current time</br>
     * <br>Order by pxAgeInQueue then pxQueueTime</br>
     * <br>Using options one could modify this behaviour  by passing below options <br/>
     * pyItemStatus - Scheduled,Immediate or Success<br/>
     * pxProcessedBy - Less than current time<br/>
     * <p>
     * The list will not contain processed items or ones that are marked broken.
     *
     * @param queueName the queue name to be dequeued
     * @return a PRQueueIterator an iterator over the items till they are not in
     * the database
     */
    public PRQueueIterator lightWeightIterator(String queueName, String searchQuery, StringMap options);

    /**
     * Returns the identifier of the node this queue manager runs on. The requestor id format
     * documented on PRRequestor embeds a node id, so the two are expected to agree on a node.
     */
    String getNodeId();

    /**
     * Single-character mode codes. Being chars, they compare with == and fit a one-character
     * column, so adding a mode means picking a letter not already used here.
     */
    public final static char MODE_COMPATIBLE       = 'C';
    public final static char MODE_QUEUEPROCESSING  = 'Q';
    public final static char MODE_ADVANCED         = 'A';

    /**
     * Keys for the StringMap options accepted by dequeue, iterator and getFirst. The values stored
     * under them are strings, as in the "Remove" = "False" example above, so a boolean option is
     * the text "True" or "False" rather than a Boolean.
     */
    public final static String OPTION_ITEM_STATUS  = "ItemStatus";
    public final static String OPTION_LOCK         = "Lock";
    public final static String OPTION_REMOVE       = "Remove";
    public final static String OPTION_DEFERRED     = "Deferred";
    public final static String OPTION_DELETE       = "Delete";
    public final static String OPTION_UPDATE_STATS = "UpdateStats";

    /**
     * Values of pyItemStatus. An item whose status is Success or Broken-Process has finished, and
     * the iterators above exclude processed and broken items. Scheduled and Immediate are the
     * values the options accept for selecting items.
     */
    public final static String STATUS_SUCCESS        = "Success";
    public final static String STATUS_BROKEN_PROCESS = "Broken-Process";
    public final static String STATUS_NOW_PROCESSING = "Now-Processing";
    public final static String STATUS_SCHEDULED      = "Scheduled";
    public final static String STATUS_IMMEDIATE      = "Immediate";

    /**
     * Name of the clipboard page that holds a queue entry.
     */
    public final static String QUEUE_PAGE            = "pxQueuePage";

    /**
     * Held as a constant so it is present in the compiled class.
     */
    public static final String COPYRIGHT  = "Copyright (c) 2005  Example Corp.";
    /**
     * Registered when the interface is initialised, so the module version is recorded as soon as
     * anything touches a constant here.
     */
    public static final String VERSION    = ModuleVersion.register("$Id: PRQueueManager.java 0 2019-10-10 14:59:54Z - $");
}
