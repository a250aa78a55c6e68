/*
 * Abstract base for a request whose settings are filled in through setters before it is handled:
 * its type and caller, first and last flags, logging targets, thread, database, typed query
 * objects and a free-form parameter map. Nothing is set at construction, so booleans start false
 * and references stay null until assigned. Each subclass supplies validate to check its own
 * settings and reports problems as a PRException.
 */
package com.lanritec.belvarex.pub.reqres;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RequestIN<T>
{
    private static final String VERSION = ModuleVersion.register("$Id$");

    private String jobID;

    /**
     * Each constant carries a display name returned by getName, which differs from the constant's
     * own name(); for example SCAN gives "Scan-Hotfix".
     */
    public enum RequestType
    {
        EXPOSE_WRITER       ("Expose-Writer"),
        INDEXER_MAJOR       ("Major-Indexer"),
        INDEXER_MINOR       ("Minor-Indexer"),
        INDEXER_DEFAULT     ("Default-Indexer"),
        SCAN                ("Scan-Hotfix"),
        COMMIT              ("Commit-Hotfix"),
        ROLLBACK            ("Rollback-Hotfix"),
        INSTALL             ("Install-Hotfix"),
        GENERATEDDL         ("GenerateDDL-Hotfix"),
        APPBUNDLE_GENERATEDDL("GenerateDDL-AppBundle"),
        SKIM                ("Skim"),
        OPERATORENABLEDISABLE("OperatorEnableDisable"),
        APPCONFIG           ("ApplicationConfiguration"),
        REVALIDATEANDSAVE   ("RevalidateAndSave"),
        CHANGESYSTEMNAME    ("ChangeSystemName"),
        UPDATEDEPENDENTAPPLICATIONS("UpdateDependentApplications");



        private String name;

        RequestType(String requestTypeName)
        {
            this.name = requestTypeName;
        }

        public final String getName()
        {
            return name;
        }
    }

    private CallerType callerType;

    /**
     * The first and last flags are set independently, so a request may be marked both first and
     * last, or neither.
     */
    private boolean isLastRequest;

    private boolean isFirstRequest;

    private boolean persistMoveLog;

    private RequestType requestType;

    private MgmtLog moveLog;

    private PRThread prThread;

    /**
     * The setter stores the caller's list itself, so later changes to that list are seen through
     * getQueryObjects.
     */
    private List<T> queryObjects;

    private ClipboardPage logPage;

    private Database engineDatabase;

    private boolean throwExceptionBack;

    private boolean sendRequestBackInResponse;

    /**
     * Protected so that subclasses can use this marker text.
     */
    protected static final String BLANK ="<BLANK>";

    private String switchAccessGroup;

    private PRRequestor.RequestorType requestorType;

    /**
     * Backs get and set. Being a HashMap, it accepts null keys and values, and a later set with
     * the same key replaces the earlier value.
     */
    private Map<String, Object> additionalParameters = new HashMap<>();

    /**
     * Returns null both for a key never set and for a key set to null, so the two cases cannot be
     * told apart here.
     */
    public final Object get(String key)
    {
      return additionalParameters.get(key);
    }

    public final void set(String key, Object value)
    {
      additionalParameters.put(key,value);
    }

    /**
     * Accessor pair for the requestorType field under the RunWithRequestor name.
     */
    public final PRRequestor.RequestorType getRunWithRequestor() {
        return requestorType;
    }

    public final void setRunWithRequestor(PRRequestor.RequestorType requestorType) {
        this.requestorType = requestorType;
    }

    public final boolean isLastRequest()
    {
        return isLastRequest;
    }

    public final void setLastRequest(boolean isLastRequest)
    {
        this.isLastRequest = isLastRequest;
    }

    public final boolean isFirstRequest()
    {
        return isFirstRequest;
    }

    public final void setFirstRequest(boolean isFirstRequest)
    {
        this.isFirstRequest = isFirstRequest;
    }

    public final RequestType getRequestType()
    {
        return requestType;
    }

    public final void setRequestType(RequestType requestType)
    {
        this.requestType = requestType;
    }

    public final CallerType getCallerType()
    {
        return callerType;
    }

    public final void setCallerType(CallerType callerType)
    {
        this.callerType = callerType;
    }

    public final Database getEngineDatabase()
    {
        return engineDatabase;
    }

    public final PRThread getPRThread()
    {
        return prThread;
    }

    public final void setPRThread(PRThread thread)
    {
        this.prThread = thread;
    }

    public final MgmtLog getMoveLog()
    {
        return moveLog;
    }

    public final void setEngineDatabase(Database engineDatabase)
    {
        this.engineDatabase = engineDatabase;
    }

    public final List<T>getQueryObjects()
    {
        return queryObjects;
    }

    public final void setMoveLog(MgmtLog moveLog)
    {
        this.moveLog = moveLog;
    }

    public final void setQueryObjects (List<T> queryObjects)
    {
        this.queryObjects = queryObjects;
    }

    public final ClipboardPage getLogPage()
    {
        return logPage;
    }

    public final void setLogPage(ClipboardPage moveLogPage)
    {
        this.logPage = moveLogPage;
    }

    public final boolean shouldPersistMoveLog()
    {
        return persistMoveLog;
    }

    public final void setPersistMoveLog(boolean persistMoveLog)
    {
        this.persistMoveLog = persistMoveLog;
    }

    public final boolean shouldThrowExceptionBack()
    {
        return throwExceptionBack;
    }

    public final void setThrowExceptionBack(boolean throwExceptionBack)
    {
        this.throwExceptionBack = throwExceptionBack;
    }

    public final boolean shouldSendRequestBackInResponse()
    {
	return sendRequestBackInResponse;
    }

    public final void setSendRequestBackInResponse(boolean sendRequestBackInResponse)
    {
	this.sendRequestBackInResponse = sendRequestBackInResponse;
    }

    /**
     * Unlike most accessors here, the job ID and access group accessors are not final, so
     * subclasses may override them.
     */
    public String getJobID()
    {
        return jobID;
    }

    public void setJobID(String jobID)
    {
        this.jobID = jobID;
    }

    /**
     * An overloaded getter and setter share this name; the no-argument form returns null until the
     * one-argument form has been called.
     */
    public String switchAccessGroup(){
        return switchAccessGroup;
    }

    public void switchAccessGroup(String switchAccessGroup){
        this.switchAccessGroup= switchAccessGroup;
    }

    /**
     * Abstract hook that each concrete request implements to check its settings, throwing
     * PRException when they are not acceptable.
     */
    public abstract void validate() throws PRException;

}
