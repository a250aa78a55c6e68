/*
 * Holds the details of one service request behind the ServiceRequestObject interface: the service
 * type, package, class, method and activity names, the request processor name, the parameter page,
 * the primary and other pages, and the requestor. Setters fill the fields and the interface
 * getters return them unchanged, with no checks or defaults, so each value is null until its
 * setter runs.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.integration.engine.external.services.ServiceRequestObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ServiceRequestObjectImpl implements ServiceRequestObject
{

    /**
     * Registers this class's revision string with ModuleVersion at class load; nothing here reads
     * it.
     */
    private static final String VERSION = ModuleVersion.register(
            "$Id: ServiceRequestObjectImpl.java 134452 2015-04-29 05:08:52Z bjones $");


    private String mServiceType = null;
    private String mServicePackage = null;
    private String mServiceClass = null;
    private String mServiceMethod = null;
    private ParameterPage mParamPage = null;
    /**
     * Pages and the requestor are held by reference, so getters return the very objects the
     * setters received and changes made through either side are shared.
     */
    private ClipboardPage mPrimaryPage = null;
    private String mServiceActivity = null;
    private String mRequestProcessorName = null;
    private PRRequestor mRequestor = null;
    private ClipboardPage mOtherPages = null;


    /**
     * Leaves every field null; callers populate the object through the setters before handing it
     * out.
     */
    public ServiceRequestObjectImpl() {

    }


    @Override
    public ClipboardPage getOtherPages()
    {
        return mOtherPages;
    }

    /**
     * The parameter has the same name as the field, so the this. prefix is needed to assign the
     * field rather than the parameter.
     */
    public void setOtherPages(ClipboardPage mOtherPages)
    {
        this.mOtherPages = mOtherPages;
    }

    @Override
    public String getServiceType()
    {
        return mServiceType;
    }

    public void setServiceType(String serviceType)
    {
        this.mServiceType = serviceType;
    }

    @Override
    public String getServicePackage()
    {
        return mServicePackage;
    }

    public void setServicePackage(String servicePackage)
    {
        this.mServicePackage = servicePackage;
    }

    @Override
    public String getServiceClass()
    {
        return mServiceClass;
    }

    public void setServiceClass(String serviceClass)
    {
        this.mServiceClass = serviceClass;
    }

    @Override
    public String getServiceMethod()
    {
        return mServiceMethod;
    }

    public void setServiceMethod(String serviceMethod)
    {
        this.mServiceMethod = serviceMethod;
    }

    @Override
    public ParameterPage getParameterPage()
    {
        return mParamPage;
    }

    public void setParameterPage(ParameterPage paramPage)
    {
        this.mParamPage = paramPage;
    }

    @Override
    public ClipboardPage getPrimaryPage()
    {
        return mPrimaryPage;
    }

    public void setPrimaryPage(ClipboardPage primaryPage)
    {
        this.mPrimaryPage = primaryPage;
    }

    @Override
    public String getServiceActivity()
    {
        return mServiceActivity;
    }

    public void setServiceActivity(String serviceActivity)
    {
        this.mServiceActivity = serviceActivity;
    }

    @Override
    public String getRequestProcessorName()
    {
        return mRequestProcessorName;
    }

    public void setRequestProcessorName(String requestProcessorName)
    {
        this.mRequestProcessorName = requestProcessorName;
    }

    @Override
    public PRRequestor getRequestor()
    {
        return mRequestor;
    }

    public void setRequestor(PRRequestor requestor)
    {
        this.mRequestor = requestor;
    }


}
