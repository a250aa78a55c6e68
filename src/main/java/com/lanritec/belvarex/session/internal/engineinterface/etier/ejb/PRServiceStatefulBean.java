package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import com.lanritec.belvarex.session.internal.engineinterface.etier.context.EtierEnvironmentImpl;
import com.lanritec.belvarex.internal.etier.interfaces.EngineBI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.integration.engine.external.services.ServiceSession;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

/**
 * This class represents a BelvaRex stateful service session bean.
 */
public class PRServiceStatefulBean implements javax.ejb.SessionBean {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRServiceStatefulBean.java,v 1.13 2006/05/01 20:46:35 devuser Exp $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Session for this service session.
   */
  private ServiceSession mSession = null;
  /**
   * Delegate type - "pojo" selects web environment delegates, anything else EJB delegate beans.
   */
  private String mDelegateType = null;
  
  /**
   * Server session context.
   */
  private SessionContext mySessionCtx;

  /**
   * Creator to initialize service session.
   * 
   * @param aServiceURI           Service URI
   * @param aServiceProperties    Service properties passed to the engine
   */
  public void ejbCreate(String aServiceURI, HashMap aServiceProperties)
      throws javax.ejb.CreateException {

    // The caller's properties are merged after "ServiceType" is set, so a caller-supplied
    // "ServiceType" entry overrides the "EJB" value.
    HashMap theProperties = new HashMap();
    EngineBI engineImpl = null;

    // The delegate type is read once per instance and decides, for every later call, whether
    // delegates come from the web environment or from EJB delegate beans.
    mDelegateType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.etier_delegate_type");
    // set service type to "EJB"
    theProperties.put("ServiceType", "EJB");

    // add user supplied service properties
    if (aServiceProperties != null) {
      theProperties.putAll(aServiceProperties);
    }

    try {
      // obtain Engine delegate object
      if ("pojo".equals(mDelegateType)) {
        // Creation always uses the non-transactional engine ("Engine" for pojo, "EngineBMT"
        // otherwise), whatever transaction style later calls use.
        engineImpl = (EngineBI)WebEnvironment.getInstance().getDelegate("Engine");
      } else {
        engineImpl = (EngineBI)EtierEnvironmentImpl.getInstance().getDelegateBean("EngineBMT");
      }
      // A missing delegate is reported as an exception inside the try so that it goes through the
      // same translation and the finally block below.
      if (engineImpl == null) {
         throw new InvalidClassInvocationException(
             "Unable to locate implementation of BelvaRex Engine class");
      }

      // The five slots are: service URI or method, properties, input objects, operation name,
      // session. The impl class reads them by position, so the order must match ejbRemove and
      // invoke.
      Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(5);
      requestList[0] = aServiceURI;
      requestList[1] = theProperties;
      requestList[2] = null;
      requestList[3] = "ejbCreate";
      requestList[4] = null;

      // invoke delegate creation method
      Object[] resultList = null;
      // The engine is called by class name, so the impl class string must name a class the engine
      // can load.
      resultList = engineImpl.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.PRServiceStatefulImpl", requestList);
      
      // A null result leaves mSession null, and later invoke calls then pass a null session.
      if (resultList != null) {
        mSession = (ServiceSession) resultList[0];

        // release array of objects
        com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultList);
      }
      
      // release array of objects
      com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);

    } catch (Exception e) {
      // RuntimeExceptions are split by kind. A ServiceException with a cause becomes a
      // CreateException carrying only the cause's text, so the original stack trace is lost.
      if (e instanceof RuntimeException) {
        if ((Object) e instanceof ServiceException) {
          if (e.getCause() != null) {
            Throwable thr = e.getCause();
            throw new javax.ejb.CreateException(thr.toString());
          } else {
            throw new java.lang.RuntimeException(e.toString());
            }
        } else if (e.getClass().getName().startsWith("com.lanritec.")) {
          // exception thrown by the engine;
          // wrap it in a RuntimeException.
          throw new RuntimeException(e.toString());
        } else {
          // Other runtime exceptions pass through unchanged.
          throw (RuntimeException)e;
        }
      } else {
          // Checked exceptions, including InvalidClassInvocationException if checked, surface to
          // the container as CreateException.
          throw new javax.ejb.CreateException(e.toString());
      }
    } finally {
      // The delegate is handed back on every path, including failure. engineImpl may still be null
      // here if lookup failed.
      if ("pojo".equals(mDelegateType)) {
        WebEnvironment.getInstance().removeDelegate(engineImpl);
      } else {
        EtierEnvironmentImpl.getInstance().removeDelegate(engineImpl);
      }
    }
  }

  
  /*-----------------------------------------------------------*/
  /*  Remote invokers                                          */
  /*-----------------------------------------------------------*/

  /**
   * Invoke service method using container managed transaction.
   * 
   * @param aServiceMethod       Service method to be invoked
   * @param aInputObjects        Input object of service method 
   * 
   * @return ArrayList containing 0 or more output objects
   * 
   * @throws java.lang.Exception                     invocation error
   */
  public ArrayList invokeServiceTxnMand(String aServiceMethod,
      ArrayList aInputObjects) throws java.lang.Exception {
    
    // The pojo deployment has no container-managed engine, so the CMT entry points reject calls
    // instead of falling back to a non-transactional one.
    if ("pojo".equals(mDelegateType)) {
      throw new javax.ejb.EJBException("Container-managed transaction is not supported by this deployment model");
    }

    return (invoke("EngineCMT", aServiceMethod, aInputObjects));
    
  } // invokeServiceTxnMand  

    /**
   * Invoke service method using bean managed transaction.
   * 
   * @param aServiceMethod       Service method to be invoked
   * @param aInputObjects        Input object of service method 
   * 
   * @return ArrayList containing 0 or more output objects
   * 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException   application exception
   */
  public ArrayList invokeServiceTxnNever(String aServiceMethod, ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
  	  
    // method calls are non-transactional.  
    if ("pojo".equals(mDelegateType)) {
      // Under pojo, Never and NotSupported both use the plain "Engine" delegate. Otherwise they
      // use the bean-managed "EngineBMT".
      return (invoke("Engine", aServiceMethod, aInputObjects));
    } else {
      return (invoke("EngineBMT", aServiceMethod, aInputObjects));      
    }
  } // invokeServiceTxnNever  
  
  /**
   * Invoke service method using bean managed transaction.
   * 
   * @param aServiceMethod       Service method to be invoked
   * @param aInputObjects        Input object of service method 
   * 
   * @return ArrayList containing 0 or more output objects
   * 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException   application exception
   */
  public ArrayList invokeServiceTxnNotSupported(String aServiceMethod, ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
      
    // method calls are made outside a transaction.
    if ("pojo".equals(mDelegateType)) {
      return (invoke("Engine", aServiceMethod, aInputObjects));
    } else {
      return (invoke("EngineBMT", aServiceMethod, aInputObjects)); 
    }
  } // invokeServiceTxnNotSupported  

    /**
   * Invoke service method using container managed transaction.
   * 
   * @param aServiceMethod       Service method to be invoked
   * @param aInputObjects        Input object of service method 
   * 
   * @return ArrayList containing 0 or more output objects
   * 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException   application exception
   */
  public ArrayList invokeServiceTxnReq(String aServiceMethod,
      ArrayList aInputObjects) throws java.lang.Exception,
      com.lanritec.belvarex.pub.services.PRApplicationException {
    
    if ("pojo".equals(mDelegateType)) {
      throw new javax.ejb.EJBException("Container-managed transaction is not supported by this deployment model");
    }

    return (invoke("EngineCMT", aServiceMethod, aInputObjects));
    
  } // invokeServiceTxnReq  

    /**
   * Invoke service method using container managed transaction.
   * 
   * @param aServiceMethod       Service method to be invoked
   * @param aInputObjects        Input object of service method 
   * 
   * @return ArrayList containing 0 or more output objects
   * 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException   application exception
   */
  public ArrayList invokeServiceTxnReqNew(String aServiceMethod,
      ArrayList aInputObjects) throws java.lang.Exception,
      com.lanritec.belvarex.pub.services.PRApplicationException {
    
    if ("pojo".equals(mDelegateType)) {
      throw new javax.ejb.EJBException("Container-managed transaction is not supported by this deployment model");
    }

    return (invoke("EngineCMT", aServiceMethod, aInputObjects));
    
  } // invokeServiceTxnReqNew  
  
  /**
   * Invoke service method.
   * 
   * @param aServiceMethod       Service method to be invoked
   * @param aInputObjects        Input object of service method 
   * 
   * @return ArrayList containing 0 or more output objects
   * 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException   application exception
   */
  public ArrayList invokeService(String aServiceMethod, ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
    
    // default behavior
    return (invoke("Engine", aServiceMethod, aInputObjects));
    
  } // invokeService  

  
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

  /**
   * Default creator 
   *  
   * @throws javax.ejb.CreateException    EJB creation exception
   */
  public void ejbCreate() throws javax.ejb.CreateException {
    // The no-argument creator only records the delegate type and leaves mSession null.
    mDelegateType = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.etier_delegate_type");
  }

  public void ejbPassivate() 
  {
  }

  public void ejbRemove() 
  {
    EngineBI engineImpl = null;

    // Removal sends the current session to the impl under the "ejbRemove" operation so the engine
    // side can discard its state.
    try {
      // obtain Engine delegate object
      if ("pojo".equals(mDelegateType)) {
        engineImpl = (EngineBI)WebEnvironment.getInstance().getDelegate("Engine");
      } else {
        engineImpl = (EngineBI)EtierEnvironmentImpl.getInstance().getDelegateBean("EngineBMT");
      }
      if (engineImpl == null) {
         throw new InvalidClassInvocationException(
             "Unable to locate implementation of BelvaRex Engine class");
      }

      // The same five-slot layout as ejbCreate is used, with only the operation name and session
      // filled in.
      Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(5);
      requestList[0] = null;
      requestList[1] = null;
      requestList[2] = null;
      requestList[3] = "ejbRemove";
      requestList[4] = mSession;

      // invoke delegate removal method
      Object[] resultList = null;
      resultList = engineImpl.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.PRServiceStatefulImpl", requestList);
      
      if (resultList != null) {
        // release array of objects
        com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultList);
      }
      
      // release array of objects
      com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);

    } catch (Exception e) {
      // Same translation as creation, except that EJBException replaces CreateException because
      // ejbRemove cannot throw checked exceptions.
      if (e instanceof RuntimeException) {
        if ((Object) e instanceof ServiceException) {
          if (e.getCause() != null) {
            Throwable thr = e.getCause();
            throw new javax.ejb.EJBException(thr.toString());
          } else {
            throw new java.lang.RuntimeException(e.toString());
            }
        } else if (e.getClass().getName().startsWith("com.lanritec.")) {
          // exception thrown by the engine;
          // wrap it in a RuntimeException.
          throw new java.lang.RuntimeException(e.toString());
        } else {
          throw (RuntimeException)e;
        }
      } else {
          throw new javax.ejb.EJBException(e.toString());
      }
    } finally {
      if ("pojo".equals(mDelegateType)) {
        WebEnvironment.getInstance().removeDelegate(engineImpl);
      } else {
        EtierEnvironmentImpl.getInstance().removeDelegate(engineImpl);
      }
    }

    // nullify session for this method
    mSession = null;
    
  } // ejbRemove


  /**
   * Invoke task.
   *
   * @param  aEngineName        engine to be used
   * @param aServiceMethod      service method to be invoked
   * @param aInputObjects       input objects
   * 
   * @return list of output objects
   * 
   * @throws Exception                                         invoke remote method error 
   * @throws com.lanritec.belvarex.pub.services.PRApplicationException    exception thrown by Invoke method
   */
  private ArrayList invoke(String aEngineName, String aServiceMethod,
      ArrayList aInputObjects) 
      throws java.lang.Exception, com.lanritec.belvarex.pub.services.PRApplicationException {
        
    ArrayList results = null;
    EngineBI engineImpl = null;
    
    try {
      
      // obtain Engine delegate object
      if ("pojo".equals(mDelegateType)) {
        engineImpl = (EngineBI)WebEnvironment.getInstance().getDelegate(aEngineName);
      } else {
        engineImpl = (EngineBI)EtierEnvironmentImpl.getInstance().getDelegateBean(aEngineName);
      }
      if (engineImpl == null) {
         throw new InvalidClassInvocationException(
             "Unable to locate implementation of BelvaRex Engine class");
      }

      // Slot 1 (properties) is null because properties were fixed at creation. Slot 4 carries the
      // session that links this call to earlier state.
      Object[] requestList = com.lanritec.belvarex.priv.factory.ObjectArrayFactory.acquire(5);
      requestList[0] = aServiceMethod;
      requestList[1] = null;
      requestList[2] = aInputObjects;
      requestList[3] = "invokeService";
      requestList[4] = mSession;

      // invoke delegate invoke method
      Object[] resultList = null;
      // The impl returns the output list in slot 0 of the result array.
      resultList = engineImpl.invokeEngine("com.lanritec.belvarex.session.internal.engineinterface.etier.impl.PRServiceStatefulImpl", requestList);
      
      // A null result array makes this method return null rather than an empty list.
      if (resultList != null) {
        results = (ArrayList)resultList[0];
    
        // release array of objects
        com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(resultList);
      }
      
      // release array of objects
      com.lanritec.belvarex.priv.factory.ObjectArrayFactory.release(requestList);

    } catch (Exception e) {
      // ServiceExceptions become EJBException only when their cause is a PRServiceException. Any
      // other cause, or no cause, gives a plain RuntimeException holding the outer exception's
      // text.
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
          throw e;
          }
      } else if (e instanceof com.lanritec.belvarex.pub.services.PRApplicationException) {
          throw e;
        } else {
            throw new javax.ejb.EJBException(e.toString());
        }                                   
    } finally {
      // The delegate is released even when the call fails.
      if ("pojo".equals(mDelegateType)) {
        WebEnvironment.getInstance().removeDelegate(engineImpl);
      } else {
        EtierEnvironmentImpl.getInstance().removeDelegate(engineImpl);
      }
    }
    
    return (results);
    
  } // invoke  
 
  
} // end of class
