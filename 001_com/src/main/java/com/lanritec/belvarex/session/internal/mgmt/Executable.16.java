package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject.DefaultValueForType;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncActivityServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncChannelInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRDataPagePoolException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.RecentsDaemon;
import com.lanritec.belvarex.session.internal.authorization.context.AppCentricRulesetIndexWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
    protected static final LogHelper oLog = new LogHelper(Executable.class);

    protected final IPRThread mThread;
    protected PRStackFrameImpl mTopOfStack;

    @Override
    public String getAppHashForApplication(String appName, String appVersion)
            throws InvalidConfigurationException
    {
        return AppCentricRulesetIndexWriter.getAppHashForApplication(appName, appVersion);
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName)
    {
        return loadAsyncDeclarativePage(aDPName, (String)null);
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     * @param aParameterPage the page of parameters to pass to the DP.
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName, ParameterPage aParameterPage)
    {
        return loadAsyncDeclarativePage(aDPName, aParameterPage, null);
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     * @param aPoolID - optional String name representing the "pool" that this
     *                  data page will be added to, defaults to null
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName, String aPoolID)
    {

        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            String serviceName = IAsyncServicesManager.Services.ADP_INITIATE.getServiceName();

            AsyncServiceInputData inputData = null;

            // "D_LongPoll" is queued as a push events service rather than as a data page load
            if ("D_LongPoll".equals(aDPName)) {
                serviceName = IAsyncServicesManager.Services.PUSHEVENTS.getServiceName();
                String channelName = null;

                ParameterPage pp = getParameterPage();
                String subscriptionId = null;
                if (pp != null) {
                    subscriptionId = (String) pp.getParameterValue("subscriptionId");
                    channelName = (String) pp.getParameterValue("ChannelName");
                }
                String tenantId = ((IPRRequestor)this.getRequestor()).getTenantName();
                inputData = AsyncChannelInputData.buildUsing(tenantId, null, null, subscriptionId, channelName, pp);
            } else {
                // dataPageName, parameterPage, handleBackwardChaining
                inputData = ADPInputData.buildUsing(aDPName, null, true);
            }
            // A null pool ID leaves the request outside any pool.
            inputData.setPoolID(aPoolID);

            return asm.queueAsyncService(serviceName, inputData);
        }

        // Nothing is queued when the engine has no async services manager.
        return false;
    }

    /**
     * loadAsyncDeclarativePage - initiates processing on a single asynchronous
     * declarative page.
     *
     * @param aDPName - String name of the declarative page
     * @param aParameterPage - the page of parameters to pass to the DP.
     * @param aPoolID - optional String name representing the "pool" that this
     *                  data page will be added to, defaults to null
     *
     */
    @Override
    public boolean loadAsyncDeclarativePage(String aDPName, ParameterPage aParameterPage, String aPoolID)
    {

        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            String serviceName = IAsyncServicesManager.Services.ADP_INITIATE.getServiceName();

            AsyncServiceInputData inputData = null;

            // "D_LongPoll" is queued as a push events service rather than as a data page load
            if ("D_LongPoll".equals(aDPName)) {
                serviceName = IAsyncServicesManager.Services.PUSHEVENTS.getServiceName();
                ParameterPage pp = getParameterPage();
                String subscriptionId = null;
                if (pp != null) {
                    subscriptionId = (String) pp.getParameterValue("subscriptionId");
                }
                String tenantId = ((IPRRequestor)this.getRequestor()).getTenantName();
                // aParameterPage must not be null for D_LongPoll, or this throws. A blank channel
                // falls back to the thread's parameter page. The check just below repeats this one
                // and has no further effect.
                String channelName = aParameterPage.getString("ChannelName");
                if ( StringUtils.isBlank(channelName) && pp != null) {
                    channelName = pp.getString("ChannelName");
                }
                if ( StringUtils.isBlank(channelName) && pp != null) {
                    channelName = pp.getString("ChannelName");
                }
                // Unlike the two-argument form, the caller's parameter page is the one sent on.
                inputData = AsyncChannelInputData.buildUsing(tenantId, null, null, subscriptionId, channelName, aParameterPage);
            } else {
                // dataPageName, parameterPage, handleBackwardChaining
                inputData = ADPInputData.buildUsing(aDPName, aParameterPage, true);
            }

            inputData.setPoolID(aPoolID);

            return asm.queueAsyncService(serviceName, inputData);

        }

        return false;

    }

    /**
     * waitOnLoadDataPageActivities - waits timeout ms or until all data pages have finished loading
     *
     * @param poolID
     * @param timeout
     * @throws PRDataPagePoolException
     */
    @Override
    public void waitOnLoadDataPageActivities( String poolID, long timeout) throws PRDataPagePoolException
    {
        // Get the instance of asm
        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();

        if ( asm != null )
        {
            // Then call pooled thread with id and timeout
            asm.waitOnPooledServices(poolID, timeout, mThread);
        }

    }



    @Override
    public boolean queueActivityForAsynchronousExecution(StringMap aActivityKeys, ClipboardPage aPrimaryPage, ParameterPage aParameterPage)
    {
        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            // The activity name and class are read from the keys map under "pyActivityName" and
            // "pyClassName". No pool is given, so the work is not waited on by pool.
            AsyncServiceInputData activityServiceInputData = AsyncActivityServiceInputData.buildUsing(aActivityKeys.getString("pyActivityName"),
                aActivityKeys.getString("pyClassName"), aPrimaryPage, aParameterPage, null, null);

            return asm.queueAsyncService(IAsyncServicesManager.Services.ACTIVITY_START.getServiceName(), activityServiceInputData);

        }
        return false;
    }

    @Override
    public boolean queueActivityForAsynchronousExecution(StringMap aActivityKeys, ClipboardPage aPrimaryPage, ParameterPage aParameterPage, String aPoolID)
    {
        IAsyncServicesManager asm = (IAsyncServicesManager) PREngineProvider.getExec().getAsyncServicesManager();
        if ( asm != null )
        {
            AsyncServiceInputData activityServiceInputData = AsyncActivityServiceInputData.buildUsing(aActivityKeys.getString("pyActivityName"),
                aActivityKeys.getString("pyClassName"), aPrimaryPage, aParameterPage, null, aPoolID);

            return asm.queueAsyncService(IAsyncServicesManager.Services.ACTIVITY_START.getServiceName(), activityServiceInputData);

        }
        return false;
    }

    /**
     * A parsed reference counts as a simple scalar only when it has exactly four parts and parts 0
     * and 3 are both empty strings. Part 2 then holds the bare property name. A null part 0 or 3
     * does not qualify.
     */
    public boolean isReferenceASimpleScalar(String[] parsedReference)
    {
        boolean isScalar = false;

        if ((parsedReference != null) && (parsedReference.length == 4))
        {
            if (("".equals(parsedReference[0]) && ("".equals(parsedReference[3]))))
            {
                isScalar = true;
            }
        }

        return isScalar;
    }

    @Override
    public ClipboardProperty getViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent)
    {
        // The shortcut needs a base page. With a null page every reference goes through the pool,
        // whatever its shape.
        if (isReferenceASimpleScalar(parsedReference) && (aBasePage != null))
        {
            String propName = parsedReference[2];

            if (aIfPresent)
            {
                return ((ClipboardPageAPI) aBasePage).getIfPresent(true, propName, aAvoidAutoChain, false);
            }
            else
            {
                return ((ClipboardPageAPI) aBasePage).getProperty(true, propName, aAvoidAutoChain);
            }
        }
        else
        {
            PropertyReference.I ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, true);
            if (aIfPresent)
            {
                return ref.getIfPresent(aBasePage, aAvoidAutoChain, false);
            }
            else
            {
                return ref.get(aBasePage, aAvoidAutoChain);
            }
        }
    }


    @Override
    public String getStringViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent)
    {
        if (isReferenceASimpleScalar(parsedReference) && (aBasePage != null))
        {
            String propName = parsedReference[2];
            if (aIfPresent)
            {
                return ((ClipboardPageAPI) aBasePage).getStringIfPresent(propName, aAvoidAutoChain, true);
            }
            else
            {
                return ((ClipboardPageAPI) aBasePage).getString(true, propName, aAvoidAutoChain);
            }
        }
        else
        {
            PropertyReference.I ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, true);
            // Even when the reference is not a simple scalar, a base page is asked directly and
            // given the pooled reference. The reference alone is used only when there is no page.
            if (aBasePage != null)
            {
                if (aIfPresent)
                {
                    return ((ClipboardPageAPI) aBasePage).getStringIfPresent(aReference, aAvoidAutoChain, ref);
                }
                else
                {
                    return ((ClipboardPageAPI) aBasePage).getString(aReference, aAvoidAutoChain, ref);
                }
            }
            else
            {
                if (aIfPresent)
                {
                    return ref.getStringIfPresent(aBasePage);
                }
                return ref.getString(aBasePage);
            }
        }

    }


    @Override
    @Deprecated
    public void resolveReferences(ClipboardPage primaryPage, ParameterPage paramPage)
    {
        PREngineProvider.getData().resolveReferences(primaryPage, paramPage, getThread());
    }

    @Override
    public void reBuildClassMap() throws DatabaseException
    {
        // The class map is rebuilt for the thread taken from ThreadContainer, not for mThread.
        IPRThread theThread = (IPRThread)ThreadContainer.get();

        PREngineProvider.getData().getClassMap().reInit(theThread);
    }

    @Override
    public void toMap(SortedMap<String, Object> aOutput)
    {
        aOutput.put("requestorId", getThread().getRequestor().getId());

        aOutput.put("threadName", getThread().getName());

        List<String> frames = new ArrayList<>();

        // Walks from the top frame back through previous frames, so the list runs newest first and
        // is empty when there is no stack.
        Object current = mTopOfStack;
        while (current != null)
        {
            frames.add(((PRStackFrame) current).getLabel());

            current = ((PRStackFrame) current).getPrevious();
        }
        aOutput.put("stack", frames);
    }

    @Override
    public void queueRecentsForSave(ClipboardPage aPage)
    {
        // In a multi-tenant environment the recent record carries the tenant id hash.

        if (((IPRNode) getRequestor().getNode()).isMultiTenantEnvironment())
        {
            aPage.putString("pzTenantId", ((IPRRequestor) getRequestor()).getTenantIDHash());
        }


        if (RecentsDaemon.getInstance().isEnabled())
        {
            // When the daemon is enabled, a copy is queued under pyRecordKey, so changes made to
            // aPage later do not reach the saved record.
            mThread.getRequestor().queueRecentsForSave(aPage.getString("pyRecordKey"), aPage.copy());
        }
        else
        {
            try
            {
                RecentsDaemon.getInstance().persistRecentRecord(aPage, mThread);
            }
            catch (DatabaseException dbe)
            {
                // A failed direct save is only logged. Evaluating triggers below still runs.
                oLog.error("Caught exception while trying to persist recent ", dbe);
            }
        }

        PREngineProvider.getExec().getTrigger().evaluateNetworks(aPage, "s", this);
    }

    
    public Object getAnyValueViaPropRef(String aReference,
            String[] parsedReference, ClipboardPage aBasePage,
            boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain,
            DefaultValueForType aTargetType)
    {
        PropertyReference.I ref = null;
    
        if (isReferenceASimpleScalar(parsedReference) && (aBasePage != null))
        {
            // For a simple scalar on a non-null page, only the property name is passed on and ref
            // stays null. The page route in getAnyValueInTypeViaPropRef then reads by name alone.
            aReference = parsedReference[2];
        }
        else
        {
            ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, true);
        }
        
        Object value = getAnyValueInTypeViaPropRef(aReference, aBasePage, aAvoidAutoChain,
                                          aIfPresent, aBackChain, aTargetType, ref);
        
        return value;
    }
    
    @Override
    public Object getNativeTypeViaPropRef(String aReference, ClipboardPage aBasePage,
            boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain, char aTargetType, Object aPropertyReference)
    {
        // A reference the caller already resolved is reused. Otherwise it is looked up in the pool
        // by its text alone.
        PropertyReference.I ref = aPropertyReference == null ? (PropertyReference.I) PropertyReferencePool.get(aReference) : (PropertyReference.I) aPropertyReference;

        return getAnyValueInTypeViaPropRef(aReference, aBasePage, aAvoidAutoChain,
                aIfPresent, aBackChain, getDefaultType(aTargetType), ref);
    }

    /**
     * Maps a one-letter type code to a target kind. Any code not listed here, including 'T', falls
     * back to STRING.
     */
    private DefaultValueForType getDefaultType(char type)
    {
        switch(type)
        {
        case 'R':
            return DefaultValueForType.BIGDECIMAL;
        case 'S':
            return DefaultValueForType.BOOLEAN;
        case 'D':
            return DefaultValueForType.DATE;
        case 'E':
            return DefaultValueForType.DOUBLE;
        case 'N':
            return DefaultValueForType.INTEGER;
        default:
            break;
        }
        
        return DefaultValueForType.STRING;
    }

    
    @Override
    public Object getAnyValueInTypeViaPropRef(String aReference, ClipboardPage aBasePage,
            boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain,
            DefaultValueForType aTargetType, PropertyReference.I ref)
    {
        String theValue = null;
        char iType = '?';

        // The page route is skipped when there is no base page, or when back-chaining is asked for
        // and is active. In that case the pooled reference resolves the property.
        if ((aBasePage == null) || aBackChain && isBackwardChaining())
        {
            ClipboardProperty aProperty = null;
            
            if (aIfPresent)
            {
                aProperty = ref.getIfPresent(aBasePage, aAvoidAutoChain, false);
            }
            else
            {
                aProperty = ref.get(aBasePage, aAvoidAutoChain);
            }
        
            // This path never falls back to a default value. A property that cannot be found
            // raises MissingPropertyException, reported against the step page.
            if (aProperty == null)
            {
                throw new MissingPropertyException(getStepPage(), aReference);
            }
        
            if (!onlyNeedRawValue((ClipboardProperty )aProperty))
            {
                isValidForChaining(aProperty);
            }
        
            String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();

            // The raw string is converted from the property's own type code to the type code of
            // the target.
            return PRStringFormat.pegaToAny(aProperty.getType(), value, null, aTargetType.getType());
        }
        
        ClipboardProperty theProp = null;
        Object iRet = null;
        if (aIfPresent)
        {
            // The last argument is true whenever the target type is not 'T', which lets the page
            // return a native value and not only a ClipboardProperty.
            iRet = ((ClipboardPageAPI) aBasePage).getValueInTypeIfPresent(aReference, aAvoidAutoChain, ref, aTargetType.getType(), aTargetType.getType() != 'T');
        }
        else
        {
            iRet = ((ClipboardPageAPI) aBasePage).getValueInType(aReference, aAvoidAutoChain, ref, aTargetType.getType(), aTargetType.getType() != 'T');
        }
        
        // A null result becomes the default of the target type, for example the value of
        // DefaultValueForType.INTEGER for int callers. This keeps the unboxing casts in the typed
        // getters from hitting null.
        if(iRet == null)
        {
            return aTargetType.getDefaultValue();
        }
        
        if (iRet instanceof ClipboardProperty)
        {
            theProp = (ClipboardProperty) iRet;
            theValue = ((ClipboardProperty) iRet).getStringValue(aAvoidAutoChain);
            // An empty string is treated like a missing value and also returns the target's
            // default.
            if (theValue != null && !theValue.equals(""))
            {
                iType = theProp.getType();
                return PRStringFormat.pegaToAny(iType, theValue, null, aTargetType.getType());
            } else { // empty property
                return aTargetType.getDefaultValue();
            }
        }

        if(aTargetType.getType() != 'T')
        {
            // map and deferload is putting back objects that will be required to forced to return.
            // convert the String to requested java native type.
            if(iRet instanceof String)
            {
                // The page gave back a bare String, so the property is looked up a second time
                // only to learn its type. It must exist here, or getType throws.
                ClipboardProperty srcProp = ((ClipboardPageAPI) aBasePage).getProperty(aReference);
                char type = srcProp.getType();
                return PRStringFormat.pegaToAny(type, (String)iRet, null,  aTargetType.getType());
            }           
        }
        
        // Any other object is returned unchanged, so the caller's cast decides whether it fits.
        return iRet;
    }


    @Override
    public BigDecimal getBigDecimalViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (BigDecimal) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.BIGDECIMAL);
    }

    @Override
    public boolean getBooleanValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        // Casts and unboxes the result. This relies on the null-to-default rule above, but a value
        // of another type would still throw ClassCastException.
        return (Boolean) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain,DefaultValueForType.BOOLEAN);
    }

    @Override
    public Date getDateValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (Date) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.DATE);
    }

    @Override
    public double getDoubleValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (Double) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.DOUBLE);
    }

    @Override
    public int getIntegerValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (Integer) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.INTEGER);
    }

    @Override
    public String getStringValueViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aAvoidAutoChain, boolean aIfPresent, boolean aBackChain)
    {
        return (String) getAnyValueViaPropRef(aReference, parsedReference, aBasePage, aAvoidAutoChain, aIfPresent, aBackChain, DefaultValueForType.STRING);
    }


    @Override
    public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Object aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
    {
        setViaPropRef(aReference, parsedReference, aBasePage, aValue, null, aEntryCode, aIgnoreDeclaratives, aValidate);
    }

    private void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Object aValue, Object aNativeValue, String aEntryCode, boolean aIgnoreDeclaratives,
            boolean aValidate)
    {
        // This is the faster case. We can defer a call to parse reference page and property and
        // directly get the property on the root page.

        ClipboardPropertyAPI prop = null;

        // Same test as isReferenceASimpleScalar, but a null entry also counts as empty here.
        // parsedReference must not be null, because its length is read with no guard.
        if ((parsedReference.length == 4) && ((parsedReference[0] == null) || (parsedReference[0].length() == 0)) && ((parsedReference[3] == null) || (parsedReference[3].length() == 0)))
        {
            // Simple scalar: the property is read straight off the base page without going through
            // the reference pool. aBasePage must be a PegaClipboardPage, or the cast throws.
            prop = (ClipboardPropertyAPI) ((PegaClipboardPage) aBasePage).getProperty(parsedReference[2], aIgnoreDeclaratives);
        }
        else
        {
            // The pool lookup passes false here, while every read path passes true, so lookups for
            // writes and reads are made with different settings.
            PropertyReference.I ref = (PropertyReference.I) PropertyReferencePool.get(aReference, parsedReference, false);
            prop = (ClipboardPropertyAPI) ref.get(aBasePage, aIgnoreDeclaratives);
        }

        if (prop == null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Throwing MissingPropertyException because property \"" + aReference + "\" is missing");
            }

            throw new MissingPropertyException(aBasePage, aReference);
        }
        
        // An element wrapper of a virtual list takes the value as given. Entry code, native value
        // and validation are all skipped for it.
        if ( prop.isVirtualListPropertyElementWrapper() )
        {
            prop.setValue(aValue, aIgnoreDeclaratives);
            return;
        }

        if (aEntryCode != null)
        {
            prop.setEntryCode(aEntryCode);
            // Only a non-null value that is not an empty String reaches this branch. Any other
            // object, including one whose string form is empty, also goes this way.
            if ((aValue != null) && (!(aValue instanceof String) || (((String) aValue).length() != 0)))
            {
                // Only the first character of the entry code sets the mode, so an empty entry code
                // throws StringIndexOutOfBoundsException here and in the else branch below.
                char mode = aEntryCode.charAt(0);
                // If the value names a data page, set the page itself rather than its name.
                if (mode == 'S' && aValue instanceof String)
                {
                    // The property gets the page only if findPage returns one. Otherwise the name
                    // string itself is stored.
                    if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName((String)aValue))
                    {
                        ClipboardPage newValue = findPage((String)aValue);
                        if (newValue != null)
                        {
                            aValue = newValue;
                        }
                    }
                }

                prop.setValue(aValue, aNativeValue, aIgnoreDeclaratives);
            }
            else
            {
                // For a null or empty value, the modes 'S', 's', '?' and 'r' still store it,
                // passing the empty value on to setValue. Every other mode clears the property.
                char mode = aEntryCode.charAt(0);
                if ((mode == 'S') || (mode == 's') || (mode == '?') || (mode == 'r'))
                {
                    prop.setValue(aValue, aNativeValue, aIgnoreDeclaratives);
                }
                else
                {
                    prop.clearValue();
                }
            }
        }
        else
        {
            // Unwrap boxed values so the typed setter is used
            if (aValue instanceof Boolean)
            {
                prop.setValue(((Boolean) aValue).booleanValue(), aIgnoreDeclaratives);
            }
            else if (aValue instanceof Integer)
            {
                prop.setValue(((Integer) aValue).intValue(), aIgnoreDeclaratives);
            }
            else if (aValue instanceof BigDecimal)
            {
                prop.setValue((BigDecimal) aValue, aIgnoreDeclaratives);
            }
            else if (aValue instanceof Date)
            {
                prop.setValue((Date) aValue, aIgnoreDeclaratives);
            }
            else if (aValue instanceof Double)
            {
                prop.setValue(((Double) aValue).doubleValue(), aIgnoreDeclaratives);
            }
            else
            {
                prop.setValue(aValue, aIgnoreDeclaratives);
            }
        }

        // Validation runs after the store and against the stored property. Only a String value is
        // handed on for checking as text.
        if (aValidate)
        {
            if (aValue instanceof String)
            {
                getDictionary().validate(prop, (String) aValue, false, true );
            }
            else
            {
                getDictionary().validate(prop, false, true );
            }
        }
    }

    @Override
    public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Boolean aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
    {
        // The Boolean is unboxed and then boxed again, which sends the call to the Object
        // overload. A null aValue throws NullPointerException.
        setViaPropRef(aReference, parsedReference, aBasePage, aValue.booleanValue(), aEntryCode, aIgnoreDeclaratives, aValidate);
    }

}
