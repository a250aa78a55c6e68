/*
 * Base class for system operations jobs whose work runs inside an engine requestor session.
 * execute packs four values into a pooled array: the job's class name, the method name
 * invokeOperation, the input's runtime class and the input itself. It hands the array to the
 * session's doWithRequestorLocked along with a SystemOperationsJobRunnable, then releases the
 * array. The runnable loads the class by name, finds invokeOperation by reflection, borrows an
 * instance from GenericObjectFactoryPool and calls the method on it, so invokeOperation runs on a
 * pooled instance rather than on the object whose execute was called. Static helpers build a
 * nested error JSON object.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericObjectFactoryPool;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.session.UnauthenticatedJob;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.simple.JSONObject;

public abstract class AbstractSystemOperationsJob<T extends SystemOperationsJobInput, R extends Serializable>
		extends MBeanHelper implements UnauthenticatedJob<T, R> {

	private static final String VERSION = ModuleVersion.register("$Id: AbstractSystemOperationsJob.java 198190 2016-06-16 06:20:45Z jsmith $");

	static final LogHelper oLog = new LogHelper(
			AbstractSystemOperationsJob.class);

	public static final String HTTP_STATUS = "httpStatus";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String STATUS = "status";
	public static final String ERROR = "Error";
	public static final String SUMMARY = "summary";
	
	@Override
	public R execute(T aJobInput) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("Executing " + this.getClass().getSimpleName()
					+ " with input " + aJobInput);
		}
		// The array comes from a pool, so the finally block returns it even when invoke throws.
		// reqList must not be used after release.
		Object[] reqList = buildInputParamForInvocation(aJobInput);
		try {
			return invoke(reqList);
		} finally {
			ObjectArrayFactory.release(reqList);
		}
	}

	/**
	 * Subclasses put the real work here. The method must stay public and take exactly the runtime
	 * class of the input as its parameter, because the reflective lookup matches that class only.
	 */
	public abstract R invokeOperation(T aJobInput);

	/**
	 * Example: generateErrorJSON("Not found", 404) gives an object whose Error key holds a nested
	 * object with errorMessage "Not found" and httpStatus 404.
	 */
	public static JSONObject generateErrorJSON(String errorMessage,
			int httpStatus) {
		JSONObject errorJSON = new JSONObject();
		errorJSON.put(ERROR,
				generateJSONWithMessageAndStatus(errorMessage, httpStatus));
		return errorJSON;
	}

	private static Object generateJSONWithMessageAndStatus(String errorMessage,
			int httpStatus) {
		JSONObject errorJSON = new JSONObject();
		errorJSON.put(ERROR_MESSAGE, errorMessage);
		errorJSON.put(HTTP_STATUS, httpStatus);
		return errorJSON;
	}
	
	// class name, method name, parameter type and parameter value for the reflective call
	private Object[] buildInputParamForInvocation(T aJobInput) {
		// Positions here must match the indices read in SystemOperationsJobRunnable.run; change
		// both sides together.
		Object[] reqList = ObjectArrayFactory.acquire(4);
		// The concrete subclass name, so the pool later creates an instance of the same job type.
		reqList[0] = this.getClass().getName();
		reqList[1] = "invokeOperation";
		// aJobInput must be non-null, since getClass on null throws NullPointerException before
		// any session work starts.
		reqList[2] = aJobInput.getClass();
		reqList[3] = aJobInput;

		return reqList;
	}
  @SuppressWarnings("unchecked")
  private R invoke(Object[] reqList){
		// The cast is unchecked. Whatever the reflective call returns, including null when the
		// invoked method threw, is handed back as R, so a wrong type only fails later where the
		// caller uses it.
		return (R) PREngineProvider.getSession().doWithRequestorLocked(null, 0,
				-1, null, null, reqList, null, new SystemOperationsJobRunnable(), TenantIdentifier.oDefaultShared);
	}


  private final class SystemOperationsJobRunnable implements EngineRunnable
	{
		public SystemOperationsJobRunnable() {
    }

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * com.lanritec.belvarex.session.external.mgmt.EngineRunnable#run(com.lanritec
		 * .belvarex.session.external.mgmt.IPRRequestor, java.lang.Object,
		 * java.lang.Object, java.lang.Object[], java.util.Map)
		 */
		@Override
		public Object run(IPRRequestor aRequestor, Object aBase1,
				Object aBase2,
				Object[] aInputs, @SuppressWarnings("rawtypes") Map aInfo)

		{
			// A null slot would give a null types array, which getMethod treats as no parameters.
			Class[] types = createArrayOfParamTypes(aInputs[2]);

			Object[] args = createArrayOfParamValues(aInputs[3]);

			String className = (String) aInputs[0];

			Method m = getMethodFromClass(types, className, (String) aInputs[1]);
			return invokeMethodOnClass(args, className, m);
		}

		private Object invokeMethodOnClass(Object[] args, String className, Method m) 
		{
			// The instance is acquired by class name and released in finally, so each acquire is
			// paired with a release even when the call throws.
			Object impl = GenericObjectFactoryPool.acquire(className);
			Object response = null;
			try {
				// Exceptions from the invoked method arrive wrapped by reflection. They are logged
				// and not rethrown, so response stays null and the job returns null.
				response = m.invoke(impl, args);
			} catch (Exception e) {
				oLog.error("Error during job execution : " + StackTrace.getStackTrace(e));
      }finally{
				GenericObjectFactoryPool.release(className);
			}
			return response;
		}

		private Method getMethodFromClass(Class[] types, String className,
				String op) 
				{
			Class c = loadClassForName(className);
			Method m = null;
			try
			{
				// getMethod sees only public methods and matches parameter types exactly. If the
				// input's runtime class is a subclass of the type invokeOperation declares, no
				// match is found and a PRRuntimeException is thrown.
				m = c.getMethod(op, types);
			} catch (NoSuchMethodException | SecurityException e)
			{
				throw new PRRuntimeException(e);
			}
			return m;
		}

		private Class loadClassForName(String className) 
		{
			Class c = null;
			try{
				// Class.forName with one argument loads through the class loader that defined this
				// class.
				c = Class.forName(className);
			}catch (ClassNotFoundException e) {
				throw new PRRuntimeException(e);
			}
			return c;
		}

		/**
		 * Wraps the single argument in a one-element array, or returns null when there is none,
		 * which Method.invoke treats as no arguments.
		 */
		private Object[] createArrayOfParamValues(Object inputValues) {
			Object[] args = null;

			if (inputValues != null) {
				args = new Object[1];
				args[0] = inputValues;
			}
			return args;
		}

		/**
		 * Builds a one-element array from the Class held in slot 2; any other object type there
		 * fails the cast with ClassCastException.
		 */
		private Class[] createArrayOfParamTypes(Object inputType) {
			Class[] types = null;
			if (inputType != null) {
				types = new Class[1];
				types[0] = (Class) inputType;
			}
			return types;
		}

	}


}
