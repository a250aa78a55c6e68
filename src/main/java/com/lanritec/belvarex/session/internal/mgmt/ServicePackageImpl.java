package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;

import java.util.List;

/**
 * This is an implementation of the {@link ServicePackage} interface.
 */
public class ServicePackageImpl implements Cloneable, ServicePackage {

  private static final String VERSION = ModuleVersion.register("$Id: ServicePackageImpl.java 167658 2015-12-15 08:45:41Z jdoe $");


  /* Boolean to indicate if this object contains useful data */
  private boolean mHasInstance = false;

  /* The name of this package */
  private String mPackageName;

  /* Is the package stateless or not */
  private boolean mIsStateless = false;

  /* Type of authentication that will be used for the service package */
  private AuthenticationType authenticationType = null;

  /* The list of access groups assigned to this package */
  private List mAccessGroups;

  /* The name of the default access group for the package */
  private String mDefaultAccessGroup = "";

  /* Whether the package requires authentication */
  private boolean mRequiresAuthentication = false;

  /* Whether the package suppresses the show method streams */
  private boolean mSuppressStreams = false;

  /* Name of authentication service */
  private String mAuthenticationService = "";

  /* Target namespace for this package */
  private String mTargetNamespace = "";
  
  /* Whether use SSL for the package */
  private String mUseSSL = "";
  
  /* Whether the package uses the service session cookie */
  private boolean mUseServiceSessionCookie = false;

  // Whether to capture clipboard as transaction results
  private boolean mCaptureClipboard = false;
  
  //Indicate the package level trace is on or off
  private String mPackageTraceable="off";
  
  /* Whether the package always challenges for authentication even if session exists */
  private boolean mUseForcedAuthentication = false;
  

  /**
   * Constructor for this object using an open service package property page
   * @param aPackagePage Property page for a service package
   */
  public ServicePackageImpl(ClipboardPage aPackagePage)
  {
	// The authentication type is read before anything else, so a page lacking it fails before any
	// field is set.
	authenticationType =  AuthenticationType.fromRawName(aPackagePage.getString("pyAuthenticationType"));
    mHasInstance = true;
    mPackageName = aPackagePage.getString("pyServicePackage");

    // Any processing mode other than "stateless", ignoring case, makes the package stateful.
    mIsStateless = aPackagePage.getString("pyProcessingMode").equalsIgnoreCase("stateless");

    mDefaultAccessGroup = aPackagePage.getString("pyAccessGroup");

    ClipboardProperty propAGList = aPackagePage.getProperty("pyAccessGroups");
    mAccessGroups = new java.util.ArrayList();
    // Clipboard list properties are 1-based, so the loop runs from 1 through size inclusive.
    for (int i = 1; i <= propAGList.size(); i++)
    {
      mAccessGroups.add(propAGList.getStringValue(i));
    }

    mRequiresAuthentication = aPackagePage.getBoolean("pyRequiresAuthentication");

    mSuppressStreams = aPackagePage.getBoolean("pySuppressShowMethod");
    
    mAuthenticationService = aPackagePage.getString("pyAuthenticationService");
      
    boolean overrideTargetNamespace = aPackagePage.getBoolean("pyOverrideTargetNamespace");
    // The namespace stays empty unless the override flag is set, even if a URI is present on the
    // page.
    if(overrideTargetNamespace){
      mTargetNamespace = aPackagePage.getString("pyTargetNamespaceURI");
    }
    mUseSSL = aPackagePage.getString("pyUseSSL");
    mUseServiceSessionCookie = aPackagePage.getBoolean("pyUseServicesSessionCookie");

    // Replaces the "off" default with whatever string the page holds.
    mPackageTraceable=aPackagePage.getString("pyIsTraceable");
    
    mCaptureClipboard = aPackagePage.getBoolean("pyCaptureClipboard");
    
    mUseForcedAuthentication = aPackagePage.getBoolean("pyForceAuthenticateRequest");

    
  }

  /**
   * Constructor for this object using a package name and nothing else
   * @param aPackageName Name of the service package

   */
  public ServicePackageImpl(String aPackageName)
  {
    // Built from a name only, hasInstance stays false and the other fields keep their defaults.
    mPackageName = aPackageName;
  }


  @Override
  public ServicePackage copy()
  {
    ServicePackage retVal;

    try
    {
      // A shallow clone, so the copy shares the same access group list with this object.
      retVal = (ServicePackage)clone();
    }
    catch (CloneNotSupportedException e){
    	//no action required
        return null;
    }

    return retVal;
  }

  // ServicePackage contract methods

  @Override
  public boolean hasInstance()
  {
    return mHasInstance;
  }

  @Override
  public String getPackageName()
  {
    return mPackageName;
  }

  @Override
  public String getDefaultAccessGroup()
  {
    return mDefaultAccessGroup;
  }

  @Override
  public List getAccessGroups()
  {
    return mAccessGroups;
  }

  @Override
  public boolean isStateless()
  {
    return mIsStateless;
  }

  @Override
  public boolean requiresAuthentication()
  {
    return mRequiresAuthentication;
  }

  @Override
  public boolean suppressStreams()
  {
    return mSuppressStreams;
  }
  
  @Override
  public String getAuthenticationService()
  {
    return mAuthenticationService;
  }
  
  @Override
  public AuthenticationType getAuthenticationType()
  {
    return authenticationType;
  }
  
  @Override
  public String getTargetNamespace()
  {
    return mTargetNamespace;
  }
  
  @Override
  public String getUseSSL()
  {
    return mUseSSL;
  }
  
  @Override
  public boolean getUseServiceSessionCookie()
  {
    return mUseServiceSessionCookie;
  }
  
  @Override
  public boolean isCaptureClipboard()
  {
    return mCaptureClipboard;
  }
  
  @Override
  public String getPackageTraceable(){
	  return mPackageTraceable;
  }

  @Override
  public boolean useForceAuthentication()
  {
    return mUseForcedAuthentication;
  }
}
