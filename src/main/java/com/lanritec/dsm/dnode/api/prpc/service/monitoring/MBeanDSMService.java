/*
 * Exposes one DsmService as a JMX dynamic MBean whose attributes come from the service's
 * monitoring clipboard page and whose operations are the annotated public methods of the service's
 * supported operations. Metadata is rebuilt on every getMBeanInfo call through MbeanRegister's
 * builder, so the attribute list follows the properties the monitoring page holds at that moment,
 * plus a fixed ServiceStatus attribute. Attribute reads fetch a fresh monitoring page inside a
 * PRPC context and turn non-scalar values into JSON text. Invocations split the qualified name
 * back into operation and method, call the method by reflection, drain observable results into a
 * list and return the result as a string, while attribute writes are accepted and ignored.
 */
package com.lanritec.dsm.dnode.api.prpc.service.monitoring;

import com.google.common.collect.ImmutableList;
import org.apache.commons.lang.ClassUtils;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.ClipboardPageJsonConverter;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBeanDSMService implements DynamicMBean {

	private static final Logger log = LoggerFactory.getLogger(MBeanDSMService.class);
	/**
	 * Class of the empty page handed back when the Monitoring operation yields no monitoring
	 * entry.
	 */
	private static final String BASE_CLASS = "Embed-Decision-Service-Monitoring";
	/**
	 * Property names on the monitoring page that are never registered as attributes.
	 */
	private static final ImmutableList<String> EXCLUDED_ATTRIBUTES =new ImmutableList.Builder<String>()
			.add("pxObjClass")
			.build();
	/**
	 * Synthetic attribute answered from the service's member state instead of the monitoring page,
	 * so it is registered even when no page exists.
	 */
	private static final String STATUS = "ServiceStatus";

	private final DsmService service;

	public MBeanDSMService(final DsmService service) {
		this.service = service;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		final DsmService dsmService = service;
		MbeanRegister.MBeanBuilderInfoBuilder builder = new MbeanRegister.MBeanBuilderInfoBuilder(dsmService);

		// Attribute registration runs the Monitoring operation, so every metadata request queries
		// the service.
		this.registerAttributes(dsmService, builder);
		this.registerOperations(dsmService, builder);

		return builder.build();
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {

		log.debug("Requesting value of attribute {}", attribute);

		final DsmService dsmService = service;
		// May be null when the service has no Monitoring operation, in which case only
		// ServiceStatus yields a value.
		ClipboardPage monitoring = getMonitoring(dsmService);
		return getAttributeValue(attribute, monitoring, dsmService);
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		log.debug("Requesting values for attributes: {}", attributes.toString());
		AttributeList list = new AttributeList();
		final DsmService dsmService = service;
		// One page is fetched for all requested names, so the operation runs once and every value
		// comes from the same snapshot.
		ClipboardPage monitoring = getMonitoring(dsmService);

		for (String attribute : attributes) {
			// Names that match nothing produce an Attribute with a null value rather than an
			// AttributeNotFoundException.
			list.add(new Attribute(attribute, this.getAttributeValue(attribute, monitoring, dsmService)));
		}
		return list;
	}

	//JMX invoke implementation
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {

		log.debug("Executing operation: {}, with params: {}", actionName, Arrays.toString(params));

		// addOperation registers names as "<operation>.<method>", and Java method names hold no
		// dots, so the last dot separates them; for example "Data.Set.browse" gives operation
		// "Data.Set" and method "browse".
		int lastIndexOf = actionName.lastIndexOf(".");
		String operationName = actionName.substring(0, lastIndexOf);
		String methodName = actionName.substring(lastIndexOf + 1, actionName.length());

		final DsmService dsmService = service;
		Operation<?> operation = dsmService.getOperationByName(operationName);

		if (operation != null) {

			Object returnValue = executeMethodOnOperation(methodName, operation, params, signature);
			// Results leave as strings (pages and properties as JSON, lists bracketed), and a null
			// result stays null.
			return returnValue != null ? objToString(returnValue) : null;
		} else {
			log.warn("Service {} doesnt implement operation {}. Returning null.", dsmService.getServiceName(), operationName);
			return null;
		}
	}

	@Override
	public void setAttribute(Attribute attribute)throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Attributes are registered as non-writable, so nothing is stored here.
		log.info("setAttribute method called. No action");
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		log.info("setAttributes method called. Returning null");
		return null;
	}

	private void registerOperations(final DsmService service, MbeanRegister.MBeanBuilderInfoBuilder builder) {
		
		Operation<?>[] operations = service.getSupportedOperations();
		for (Operation<?> op : operations) {
			// getMethods returns public methods, inherited ones included, and only those carrying
			// the ManagedOperation annotation become MBean operations.
			Method[] methods = op.getClass().getMethods();

			for (Method method : methods) {
				ServiceOperation.ManagedOperation managedOperation = method.getAnnotation(ServiceOperation.ManagedOperation.class);
				if (managedOperation != null) {
					// The builder qualifies the operation name with the method name, which invoke
					// relies on when splitting.
					builder.addOperation(op.getName() , method);
				} else {
					log.debug("Non managed operation excluded from MBean: {}.{}", op.getName(), method.getName() );
				}
			}
		}
	}

	private void registerAttributes (final DsmService service, MbeanRegister.MBeanBuilderInfoBuilder builder) {

		final ClipboardPage monitoring = getMonitoring(service);
		if (monitoring != null) {

			for (Object key : monitoring.keySet()) {
				String attr = (String) key;

				if (!EXCLUDED_ATTRIBUTES.contains(attr)) {
					// Properties whose type is 'N' are declared as Integer, all others fall back
					// to String.
					if (isIntegerType(monitoring.getProperty(attr))) {
						log.debug("Registering attribute {} as Integer", attr);
						builder.addAttribute(attr, Integer.class.getCanonicalName());
					} else {
						log.debug("Registering attribute {} with defualt type", attr);
						builder.addAttribute(attr);
					}
				}
			}
		}
		// Added after the null check, so ServiceStatus is present even without a monitoring page.
		builder.addAttribute(STATUS);
	}

	private Object getAttributeValue (String attribute,  ClipboardPage monitoring, final DsmService service) {

		if (STATUS.equals(attribute)) {
			return service.getMemberState().name();
		} else if (monitoring != null) {
			// Scalar properties come back as plain strings, others are serialized to JSON by
			// objToString, and a null property yields null.
			if (isScalar(monitoring.getProperty(attribute))) {
				log.debug("Returning scalar value for attribute {}", attribute);
				return monitoring.getString(attribute);
			} else {
				return objToString(monitoring.getProperty(attribute));
			}
		}
		return null;
	}

	private ClipboardPage getMonitoring(final DsmService service) {

		// Looked up under the fixed name "Monitoring"; the cast expects that operation to be a
		// GetMonitoringOperation, and any other type raises ClassCastException.
		final GetMonitoringOperation operation = (GetMonitoringOperation) service.getOperationByName("Monitoring");
		if (operation != null) {

			return ServiceHelper.executeInPrpcContext(new PrpcRunnable<ClipboardPage>() {
				@Override
				public ClipboardPage run(final PublicAPI tools) throws Exception {
					// Only the first monitoring entry is used; with none, a new empty BASE_CLASS
					// page is returned instead of null.
					final Monitoring monitoring = operation.getMonitoring().firstOrNull(tools);
					return monitoring != null ? monitoring.getMonitoringPage(tools) : tools.createPage(BASE_CLASS, "");
				}
			});
		} else {
			log.warn("Service {} doesnt implement {} operation", service.getServiceName(), "Monitoring");
			return null;
		}
	}

	//invokes the named method on the operation; observable results are collected into a list
	@SuppressWarnings("unchecked")
	private Object executeMethodOnOperation(String methodName, Operation<?> operation, Object[] params, String[] signature) {

		Method method = null;
		try {
			Class<?>[] classArray = toClassArray(signature);
			// getMethod needs an exact match on name and parameter types, so signature
			// {"java.lang.String","int"} must resolve to String.class and int.class, which
			// ClassUtils.getClass does for primitive names too.
			method = operation.getClass().getMethod(methodName, classArray);

			final Object invoke = method.invoke(operation, params);

			if (invoke instanceof DataObservable) {
				log.debug("Return type of method invocation is DataObsevable, we have to subscribe to it");
				// The observable is drained into a list inside a PRPC context because toList needs
				// the PublicAPI tools.
				return ServiceHelper.executeInPrpcContext(new PrpcRunnable<List<?>>() {
					@Override
					public List<?> run(final PublicAPI tools) throws Exception {
						return ((DataObservable<?>)invoke).toList(tools);
					}
				});
			}
			return invoke;

		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | ClassNotFoundException e) {
			// Every reflective failure, including an exception thrown by the invoked method
			// itself, which arrives wrapped in InvocationTargetException, is rethrown as an
			// unchecked DNodeException.
			log.error("Unable to execute method {} on operation {}", methodName, operation.getName(), e);
			throw new DNodeException(e);
		}
	}

	private Class<?>[] toClassArray(String[] signature) throws ClassNotFoundException {
		// A null signature gives an empty array, which matches only a no-argument method.
		Class<?>[] classArray = new Class<?>[signature != null ? signature.length : 0];
		for (int i = 0; i < classArray.length; i++) {
			classArray[i] = ClassUtils.getClass(signature[i]);
		}
		return classArray;
	}

	@SuppressWarnings("unchecked")
	private String objToString(Object obj) {

		if (obj != null) {
			// Checked in order page, property, list, and anything else falls back to toString.
			if (obj instanceof ClipboardPage) {
				log.debug("Converting ClipboardPage to json");
				return toJson((ClipboardPage)obj);
			}
			if (obj instanceof ClipboardProperty) {
				log.debug("Converting ClipboardProperty to json");
				return toJson((ClipboardProperty)obj);
			}
			if (obj instanceof List) {
				log.debug("Converting list to string");
				// Lists recurse back through objToString, so [1,[2,3]] becomes "[1,[2,3]]".
				return listToString((List<Object>)obj);
			}
			log.debug("Defaulting to obj to string");
			return obj.toString();
		}
		return null;
	}

	private String listToString(List<?> list) {

		StringBuilder builder = new StringBuilder().append("[");

		if (list != null && list.size() > 0) {
			// The counter suppresses the comma after the last element, so [a,b] gives "[a,b]", an
			// empty or null list gives "[]", and a null element appears as "null" because
			// StringBuilder appends a null String that way.
			int i = 0;
			for (Object obj : list) {
				i++;
				builder.append(objToString(obj));
				if (i != list.size()) {
					builder.append(",");
				}
			}
		}

		builder.append("]");
		return builder.toString();
	}
	
	private boolean isScalar(ClipboardProperty prop) {
		return (prop != null && prop.getMode() == 's');
	}
	
	private boolean isIntegerType(ClipboardProperty prop) {
		return (prop != null && prop.getType() == 'N');
	}

	private String toJson(ClipboardProperty property) {
		// A new converter is built on each call, with date-time updates set to IGNORE.
		final ClipboardPageJsonConverter clipboardPageJsonConverter = new ClipboardPageJsonConverter(ClipboardPageJsonConverter.UpdateDateTimeStrategy.IGNORE);
		return clipboardPageJsonConverter.asJsonString(property);
	}
	
	private String toJson(ClipboardPage page) {
		final ClipboardPageJsonConverter clipboardPageJsonConverter = new ClipboardPageJsonConverter(ClipboardPageJsonConverter.UpdateDateTimeStrategy.IGNORE);
		return clipboardPageJsonConverter.asJsonString(page);
	}
}
