/*
 * Runs a service call on the engine without keeping any state between calls. Each public entry
 * point picks an engine delegate by name and hands it to invoke. invoke packs the service URI,
 * properties and inputs into a pooled three-slot array, runs the stateless implementation class
 * through the delegate and returns its output list. The delegate type read in ejbCreate decides
 * whether delegates come from the web environment ("pojo") or from EJB delegate beans, so
 * ejbCreate has to run before any call. invoke releases the delegate in its finally block and
 * turns failures into EJB or runtime exceptions.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.services.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

/**
 * This class represents a BelvaRex stateless service session bean.
 */
public class PRServiceStatelessBean implements javax.ejb.SessionBean {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRServiceStatelessBean.java,v 1.13 2006/05/01 20:46:35 devuser Exp $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Delegate type - "pojo" selects web environment delegates, anything else EJB delegate beans.
   */
  private String mDelegateType = null;

  /**
   * Set by the container and handed back only through getSessionContext; nothing else in this
   * class reads it.
   */
  private SessionContext mySessionCtx;

  /**
   * The delegate type is read once, here. If it is null or any value other than "pojo", every
   * later call looks up EJB delegate beans.
   */
  public void ejbCreate() throws javax.ejb.CreateException {
    mDelegateType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.etier_delegate_type");
  }


  /**
   * Always asks for the "Engine" delegate, whatever the delegate type; in non-pojo mode that means
   * an EJB delegate bean named "Engine".
   */
  public ArrayList invokeService(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
    
    // default behavior
    return (invoke("Engine", aServiceURI, aServiceProperties, aInputObjects));
    
  } // invokeService

  
  public ArrayList invokeServiceTxnMand(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
    
    // In the pojo model the call is refused before any delegate is looked up, so nothing needs to
    // be released.
    if ("pojo".equals(mDelegateType)) {
      throw new javax.ejb.EJBException("Container-managed transaction is not supported by this deployment model");
    }
    
    // Only non-pojo deployments get here; they use the container-transaction delegate.
    return (invoke("EngineCMT", aServiceURI, aServiceProperties, aInputObjects));
    
  } // invokeServiceTxnMand


  public ArrayList invokeServiceTxnNever(String aServiceURI, HashMap aServiceProperties, ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
    
    // method calls are non-transactional.  
    if ("pojo".equals(mDelegateType)) {
      // The pojo model has no bean-managed delegate, so it uses the plain "Engine" delegate.
      return (invoke("Engine", aServiceURI, aServiceProperties, aInputObjects));
    } else {
      return (invoke("EngineBMT", aServiceURI, aServiceProperties, aInputObjects)); 
    }
  } // invokeServiceTxnNever

  
  public ArrayList invokeServiceTxnNotSupported(String aServiceURI,
      HashMap aServiceProperties, ArrayList aInputObjects)
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {

    // method calls are made outside a transaction.
    if ("pojo".equals(mDelegateType)) {
      // Same routing as invokeServiceTxnNever: "Engine" for pojo, "EngineBMT" otherwise.
      return (invoke("Engine", aServiceURI, aServiceProperties, aInputObjects));
    } else {
      return (invoke("EngineBMT", aServiceURI, aServiceProperties, aInputObjects)); 
    }
  } // invokeServiceTxnNotSupported


  public ArrayList invokeServiceTxnReq(String aServiceURI,
      HashMap aServiceProperties, ArrayList aInputObjects)
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {

    if ("pojo".equals(mDelegateType)) {
      // The same pojo guard as invokeServiceTxnMand.
      throw new javax.ejb.EJBException("Container-managed transaction is not supported by this deployment model");
    }
    
    return (invoke("EngineCMT", aServiceURI, aServiceProperties, aInputObjects));

  } // invokeServiceTxnReq


  public ArrayList invokeServiceTxnReqNew(String aServiceURI,
      HashMap aServiceProperties, ArrayList aInputObjects)
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {

    if ("pojo".equals(mDelegateType)) {
      // The same pojo guard as invokeServiceTxnMand.
      throw new javax.ejb.EJBException("Container-managed transaction is not supported by this deployment model");
    }
    
    return (invoke("EngineCMT", aServiceURI, aServiceProperties, aInputObjects));

  } // invokeServiceTxnReqNew	


  
  /*-----------------------------------------------------------*/
  /*  Session bean lifecycle methods                           */
  /*-----------------------------------------------------------*/
  
  public javax.ejb.SessionContext getSessionContext() 
  {
    return mySessionCtx;
  }

  public void setSessionContext(javax.ejb.SessionContext ctx) 
  {
    mySessionCtx = ctx;
  }

  public void ejbActivate() 
  {
  }

  public void ejbPassivate() 
  {
  }

  public void ejbRemove() 
  {
  }

    /**
   * Invoke task.
   *
   * @param  aEngineName        engine to be used
   * @param aServiceURI          URI of service method to be invoked
   * @param aServiceProperties   properties passed to the engine
   * @param aInputObjects        input object of service method 
   * 
   * @return list of output objects
   * 
   * @throws Exception                                         invoke remote method error 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException    exception thrown by Invoke method
   */
  private ArrayList invoke(String aEngineName, String aServiceURI, HashMap aServiceProperties,
      ArrayList aInputObjects)
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
    
    // Stays null when the engine returns no result array, so the caller then gets null rather than
    // an empty list.
    ArrayList results = null;
    // Declared outside the try so the finally block can release it; if the lookup fails it is
    // still null when release is called.
    EngineBI engineImpl = null;
    
    try {

      // obtain Engine delegate object
      if ("pojo".equals(mDelegateType)) {
        engineImpl = (EngineBI)WebEnvironment.getInstance().getDelegate(aEngineName);
      } else {
        engineImpl = (EngineBI)EtierEnvironmentImpl.getInstance().getDelegateBean(aEngineName);
      }
      // A failed lookup is raised as an exception here so that the mapping in the catch block
      // handles it.
      if (engineImpl == null) {
         throw new InvalidClassInvocationException(
             "Unable to locate implementation of BelvaRex Engine class");
      }

      // The slot order (URI, properties, inputs) has to match what the called implementation class
      // reads.
      Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(3);
      requestList[0] = aServiceURI;
      requestList[1] = aServiceProperties;
      requestList[2] = aInputObjects;

      // invoke delegate invoke method
      Object[] resultList = null;
      // The delegate is given the implementation class by its fully qualified name, together with
      // the request array.
      resultList = engineImpl.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.PRServiceStatelessImpl", requestList);
      
      if (resultList != null) {
        // Only slot 0 of the result is used. If it holds something other than an ArrayList, the
        // cast throws ClassCastException, a java.lang runtime exception, which the catch block
        // rethrows unchanged.
        results = (ArrayList)resultList[0];
    
        // release array of objects
        com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultList);
      }
      
      // release array of objects
      com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);

    } catch (Exception e) {
      // Runtime failures are sorted first. A ServiceException whose cause is a PRServiceException
      // becomes an EJBException carrying the cause's text. Any other ServiceException, and any
      // other runtime exception whose class name starts with "com.lanritec.", becomes a
      // RuntimeException holding only toString, so the original type is lost.
      if (e instanceof RuntimeException) {
        if ((Object) e instanceof ServiceException) {
          if (e.getCause() != null) {
            Throwable thr = e.getCause();
            if (thr instanceof com.lanritec.belvarex.priv.services.jsr94.PRServiceException) {
              throw new javax.ejb.EJBException(thr.toString());
            } else {
              throw new java.lang.RuntimeException(e.toString());
            }
          } else {
            throw new java.lang.RuntimeException(e.toString());
            }
        } else if (e.getClass().getName().startsWith("com.lanritec.")) {
            // exception thrown by the engine;
            // wrap it in a RuntimeException.
            throw new java.lang.RuntimeException(e.toString());
        } else {
          // A runtime exception from outside "com.lanritec." keeps its own type.
          throw e;
          }
      } else if (e instanceof com.lanritec.belvarex.pub.services.PRApplicationException) {
          // Application exceptions reach the caller unchanged, so their type is kept.
          throw e;
        } else {
            // Any other checked exception is wrapped as an EJBException.
            throw new javax.ejb.EJBException(e.toString());
        }                                   
    } finally {
      // Uses the same branch as the lookup, so the delegate goes back to the source it came from
      // on every path, including failure.
      if ("pojo".equals(mDelegateType)) {
        WebEnvironment.getInstance().removeDelegate(engineImpl);
      } else {
        EtierEnvironmentImpl.getInstance().removeDelegate(engineImpl);
      }
    }
    
    return (results);
    
  } // invoke


} // end of class PRServiceStatelessBean
