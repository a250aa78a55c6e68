/*
 * Registers an MBeanDSMService for a DsmService with the MBean server provided by MBeanManagement,
 * and supplies the builder MBeanDSMService uses to describe itself. register derives a quoted JMX
 * object name from the service and instance names and makes sure a server exists first.
 * MBeanBuilderInfoBuilder gathers constructor, attribute and operation metadata as ModelMBean info
 * objects, each with its own descriptor, and build assembles them into one ModelMBeanInfoSupport.
 * Operation names are qualified as "operation.method" so MBeanDSMService.invoke can split them
 * back.
 */
package com.lanritec.dsm.dnode.api.prpc.service.monitoring;

import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MbeanRegister {

	private static final Logger log = LoggerFactory.getLogger(MbeanRegister.class);

	private static final String DOMAIN_NAME_DEFAULT = "com.lanritec.BelvaRex";

	/**
	 * register always passes true to buildObjectName, so its MBeans land in this ".open" domain.
	 */
	private static final String DOMAIN_NAME_OPEN = DOMAIN_NAME_DEFAULT + ".open";

	private static final String WEBMODELMBEAN = ":type=web,name=";

	private static final String WEBQUERY_NAME = ":type=web,id=";

	private static final String ENTMODELMBEAN = ":type=enterprise,name=";

	private static final String ENTQUERY_NAME = ":type=enterprise,id=";

	/**
	 * Used both as the name key of the object name and as the ModelMBean class name.
	 */
	private static final String CLASS_NAME = MBeanDSMService.class.getCanonicalName();

	private DsmService dsmService;

	public static void register(final DsmService service) {

		final String serviceType = service.getServiceName();
		final String serviceInstance = service.getInstanceName();
		final String fullName = getName(service);

		log.debug("Registering mbean for service: {}.{}", serviceType, serviceInstance);
		try {
			// For service "Svc" and instance "Inst" on a web thread this gives
			// com.lanritec.BelvaRex.open:type=web,name=<CLASS_NAME>,id="Svc.Inst".
			String objectName = buildObjectName(fullName, CLASS_NAME, true);
			log.debug("MBean will be registered with name {}",objectName);
			MBeanDSMService mbean = new MBeanDSMService(service);

			MBeanServer server = initializeMBeanServer();
			// A malformed name or an already registered name throws here; the catch only logs, so
			// the caller carries on without an MBean.
			server.registerMBean(mbean, new ObjectName(objectName));

		} catch (Exception e) {
			log.warn("Failed to initialize MBean for service {}.{}", serviceType , serviceInstance, e);
		}
	}

	/**
	 * Returns the Pega MBean server. When none is available yet, a temporary
	 * registration and unregistration is performed so that the server gets created.
	 */
	private static synchronized MBeanServer initializeMBeanServer() {

		// Synchronized so concurrent first registrations cannot both run the placeholder
		// register-and-unregister sequence.
		MBeanServer server = MBeanManagement.getMBeanServer();
		if (server == null) {
			// register and immediately unregister placeholder MBeans just to get an MBean server
			log.debug("Initializing MBean server with a simulated registration");
			MBeanManagement.registerMBeans("SomeUniqueID");
			MBeanManagement.unregisterMBeans();
			server = MBeanManagement.getMBeanServer();
		}
		return server;
	}

	private static String getName(final DsmService service) {
		// Joins type and instance with a dot, e.g. "Svc.Inst", used for the object name id and the
		// MBean descriptor.
		return String.format("%s.%s", service.getServiceName(), service.getInstanceName());
	}

	private static String buildObjectName(String aNodeName, String aName, boolean aOpen) {

		String qtNodeName = aNodeName;
		// A name already starting with a double quote is taken as quoted and left untouched, and
		// an empty name stays empty.
		if (aNodeName.length() > 0 && aNodeName.charAt(0) != '"') {
			qtNodeName = quote(aNodeName);
		}
		// The pieces are domain, type key, name, ",id=" and quoted node; when ThreadInEtier.get()
		// is true the enterprise type key is used, otherwise the web one.
		String sObjName = StringUtils.concat(0, 
				aOpen ? DOMAIN_NAME_OPEN : DOMAIN_NAME_DEFAULT,
						ThreadInEtier.get() ? ENTMODELMBEAN : WEBMODELMBEAN, 
						aName, 
						",id=", 
						qtNodeName);

		return sObjName;
	}

	private static String quote(final String aString) {
		final StringBuilder sb = new StringBuilder(255);
		sb.append('"');
		for (int i = 0; i < aString.length(); i++) {
			final char c = aString.charAt(i);
			// Colons and spaces are dropped rather than escaped, so "my svc:1" becomes "mysvc1"
			// inside the quotes.
			if (c == ':' || c == ' ') {
				continue;
			}
			// These characters are the ones JMX requires to be backslash-escaped in a quoted
			// value, so "a*b" becomes "a\*b".
			if (c == '*' || c == '"' || c == '?' || c == '\\' || c == '\n') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('"');
		return sb.toString();
	}


	/**
	 * Collects metadata in lists until build; MBeanDSMService creates a new builder on every
	 * getMBeanInfo call.
	 */
	static class MBeanBuilderInfoBuilder {

		private DsmService dsmService;
		private List<ModelMBeanAttributeInfo> attributes = new ArrayList<>();
		private List<ModelMBeanOperationInfo> operations = new ArrayList<>();
		private List<ModelMBeanConstructorInfo> constructors = new ArrayList<>();

		MBeanBuilderInfoBuilder(final DsmService dsmService) {
			this.dsmService = dsmService;
			this.buildConstructor();
		}

		public MBeanInfo build () {
			ModelMBeanAttributeInfo[] ai = attributes.toArray(new ModelMBeanAttributeInfo[attributes.size()]);
			ModelMBeanConstructorInfo[] ci = constructors.toArray(new ModelMBeanConstructorInfo[constructors.size()]);
			ModelMBeanOperationInfo[] oi = operations.toArray(new ModelMBeanOperationInfo[operations.size()]);
			// No notifications are declared, so the array is empty.
			ModelMBeanNotificationInfo[] ni = new ModelMBeanNotificationInfo[0];

			final String serviceFullName = getName(dsmService);
			// Descriptor for the MBean as a whole, keyed by the "Type.Instance" name.
			ImmutableMap<String,String> fields = new ImmutableMap.Builder<String,String>()
					.put("InstanceName", dsmService.getInstanceName())
					.put("name", serviceFullName)
					.put("descriptorType", "mbean")
					.put("displayName", serviceFullName )
					.put("description", "MBean for monitoring service" + serviceFullName)
					.build();

			return new ModelMBeanInfoSupport(
					CLASS_NAME,
					"MBean for " + serviceFullName,
					ai,ci,oi,ni,
					descriptor(fields));
		}

		private void buildConstructor() {
			// Reflects the public constructors of MBeanDSMService; with the single constructor
			// shown this yields one entry named "Constructor0".
			Constructor<?>[] ctors = MBeanDSMService.class.getConstructors();

			for (int i = 0; i < ctors.length; i++) {
				constructors.add(new ModelMBeanConstructorInfo ("Constructor"+i, ctors[i]));
			}
		}

		public MBeanBuilderInfoBuilder addAttribute(String name, String returnType) {

			log.debug("Adding attribute {} with return type {}", name, returnType );

			ImmutableMap<String,String> fields = new ImmutableMap.Builder<String,String>()
					.put("name", name)
					.put("descriptorType", "attribute")
					.build();

			DescriptorSupport descriptor = descriptor(fields);

			// Declared readable, not writable and not an "is" getter, matching MBeanDSMService
			// ignoring setAttribute.
			this.attributes.add(new ModelMBeanAttributeInfo(name, returnType, name +" attribute", true, false,
					false, descriptor));

			return this;
		}

		public MBeanBuilderInfoBuilder addAttribute(String name) {
			return addAttribute(name, String.class.getCanonicalName());
		}

		public MBeanBuilderInfoBuilder addOperation(String name, Method method) {

			log.debug("Adding operation {}", name);

			// Qualifies the operation, e.g. operation "Monitoring" and method "getMonitoring" give
			// "Monitoring.getMonitoring", the form invoke splits at the last dot.
			name += "." + method.getName();

			ImmutableMap<String,String> fields = new ImmutableMap.Builder<String,String>()
					.put("name", name)
					.put("descriptorType", "operation")
					.put("operResponseType", method.getReturnType().getCanonicalName())
					.build();

			List<MBeanParameterInfo> paramInfo = new ArrayList<MBeanParameterInfo>();

			Class<?>[] parameterTypes = method.getParameterTypes();
			for (int i = 0; parameterTypes != null && i < parameterTypes.length ; i++) {
				// Parameters are named positionally as arg0, arg1 and so on, with their canonical
				// type names.
				paramInfo.add(new MBeanParameterInfo("arg" + i, parameterTypes[i].getCanonicalName(), ""));
			}

			DescriptorSupport operationDescriptor = descriptor(fields);
			// Impact INFO marks the operation as returning information.
			this.operations.add(new ModelMBeanOperationInfo(name, "Operation: " + name,
					paramInfo.toArray(new MBeanParameterInfo[paramInfo.size()]),
					method.getReturnType().getCanonicalName(),
					ModelMBeanOperationInfo.INFO, operationDescriptor));

			return this;
		}

		private DescriptorSupport descriptor(ImmutableMap<String,String> fields) {
			DescriptorSupport descriptor = new DescriptorSupport();
			Set<Map.Entry<String,String>> entries = fields.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				// Each map entry becomes one descriptor field with the same key and value.
				descriptor.setField(entry.getKey(), entry.getValue());
			}
			return descriptor;
		}
	}

}
