/*
 * A command-line JMX client that connects to a remote agent and then either lists the registered
 * beans, lists one bean's operations, reads one attribute, or invokes one operation. The arguments
 * choose the mode, and each step needs the ones before it. With only host:port it lists the beans.
 * Naming a bean resolves it to an ObjectName and prints it. A third argument starting with @ reads
 * that attribute. Any other third argument is an operation name: the remaining arguments are
 * converted to the types in the bean's operation signature and passed to invoke, and the result is
 * printed with toString.
 */
package com.lanritec.belvarex.priv.management.example;

import java.util.Set;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The part of a JMX caller (the host of the management beans): connects to the JMX agent of a
 * started engine's JVM, finds the bean that MBeanManagement registered for the class given
 * (com.lanritec.BelvaRex:type=...,name=class,id=node; the open beans in com.lanritec.BelvaRex.open)
 * and invokes one of its operations with the arguments given (their types as the bean's
 * descriptor declares them), or reads an attribute, then prints the result. With no bean it lists the registered beans.
 *
 * Usage: JMXClientExample host:port [bean [operation|@attribute [argument ...]]]
 * (a bean named without its package com... is one of com.lanritec.belvarex.management.internal, and
 * open.Diagnostics, say, one of its open beans)
 */
public class JMXClientExample
{
    public static void main(String[] args) throws Exception
    {
        // Without host:port there is nothing to connect to, so the usage line is printed and the
        // process exits with status 1.
        if (args.length < 1)
        {
            System.err.println("Usage: JMXClientExample host:port [bean [operation|@attribute [argument ...]]]");
            System.exit(1);
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + args[0] + "/jmxrmi");
        try (JMXConnector connector = JMXConnectorFactory.connect(url))
        {
            MBeanServerConnection mbsc = connector.getMBeanServerConnection();
            if (args.length < 2)
            {
                // The trailing * in the domain also matches any domain that extends
                // com.lanritec.BelvaRex, so beans in com.lanritec.BelvaRex.open are listed as
                // well.
                for (ObjectName on : mbsc.queryNames(new ObjectName("com.lanritec.BelvaRex*:*"), null))
                    System.out.println(on);
                return;
            }
            // A name starting with "com." is used unchanged. Any other name gets the default
            // package prefix, so "open.Diagnostics" becomes
            // com.lanritec.belvarex.management.internal.open.Diagnostics.
            String bean = args[1].startsWith("com.") ? args[1] : "com.lanritec.belvarex.management.internal." + args[1];
            // Only the name key must match exactly; the ",*" accepts any other key properties,
            // such as type or id.
            Set<ObjectName> names = mbsc.queryNames(new ObjectName("com.lanritec.BelvaRex*:name=" + bean + ",*"), null);
            if (names.isEmpty())
            {
                System.err.println("No bean registered for " + bean);
                System.exit(1);
            }
            // When several beans match, for example the same class registered under different ids,
            // the first name the set returns is used.
            ObjectName on = names.iterator().next();
            System.out.println("Bean: " + on);
            if (args.length < 3)
            {
                // Each operation is printed with its name and parameter count, for example "
                // clearCache(0)".
                for (MBeanOperationInfo op : mbsc.getMBeanInfo(on).getOperations())
                    System.out.println("  " + op.getName() + "(" + op.getSignature().length + ")");
                return;
            }
            Object result;
            // "@Count" reads the attribute Count; the @ is stripped before the call.
            if (args[2].startsWith("@"))
            {
                result = mbsc.getAttribute(on, args[2].substring(1));
            }
            else
            {
                // Every remaining argument starts as a String. Only the types handled below are
                // converted.
                Object[] params = new Object[args.length - 3];
                System.arraycopy(args, 3, params, 0, params.length);
                String[] signature = null;
                for (MBeanOperationInfo op : mbsc.getMBeanInfo(on).getOperations())
                {
                    // An operation is chosen by name and argument count. If several overloads
                    // share both, the loop does not stop, so the signature of the last one found
                    // is used.
                    if (op.getName().equals(args[2]) && op.getSignature().length == params.length)
                    {
                        signature = new String[params.length];
                        for (int i = 0; i < params.length; i++)
                        {
                            signature[i] = op.getSignature()[i].getType();
                            // For example, signature (int, java.lang.String) with arguments "5"
                            // and "x" gives params Integer 5 and "x". Any other declared type,
                            // including java.lang.Integer, is left as a String. Text that is not a
                            // number throws NumberFormatException.
                            if ("int".equals(signature[i]))
                                params[i] = Integer.valueOf((String)params[i]);
                            else if ("long".equals(signature[i]) || "java.lang.Long".equals(signature[i]))
                                params[i] = Long.valueOf((String)params[i]);
                            else if ("boolean".equals(signature[i]) || "java.lang.Boolean".equals(signature[i]))
                                params[i] = Boolean.valueOf((String)params[i]);
                        }
                    }
                }
                // A signature that is still null means no operation matched both the name and the
                // argument count.
                if (signature == null)
                {
                    System.err.println("The bean has no operation " + args[2] + " with " + params.length + " arguments");
                    System.exit(1);
                }
                // The name, the converted values and the declared type names go to the server
                // together, so it can pick the overload that was matched.
                result = mbsc.invoke(on, args[2], params, signature);
            }
            System.out.println("Result of " + args[2] + ":");
            // A null result is printed as "null".
            System.out.println(result);
        }
    }
}
