/*
 * Starts an embeddable EJB container on the test class-path root and looks up the engine bean's
 * home by its global JNDI name. It then calls invokeEngine twice. The call with EchoServant must
 * return the echo unchanged, and the call with String must be refused with
 * InvalidClassInvocationException.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanritec.belvarex.internal.etier.interfaces.EngineLocal;
import com.lanritec.belvarex.internal.etier.interfaces.EngineLocalHome;
import com.lanritec.belvarex.priv.context.InvalidClassInvocationException;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.ejb.embeddable.EJBContainer;
import javax.ejb.spi.EJBContainerProvider;

import org.junit.Assume;
import org.junit.Test;

/**
 * The enterprise beans in an embeddable EJB container (OpenEJB's, on the test class path): the
 * container deploys the beans of META-INF/ejb-jar.xml, and a call of the engine bean's
 * invokeEngine goes through its boot and the bridge to the engine, which invokes the servant it
 * names. Skipped where no embeddable container is on the class path.
 */
public class EngineBeanContainerTest
{
	@Test
	public void engineBeanCallReachesTheEngineAndItsServant() throws Exception
	{
		// Assume marks the test as skipped, not failed, when ServiceLoader finds no
		// EJBContainerProvider.
		Assume.assumeTrue("no embeddable EJB container on the class path", ServiceLoader.load(EJBContainerProvider.class).iterator().hasNext());

		URL descriptor = getClass().getClassLoader().getResource("META-INF/ejb-jar.xml");
		// From the path ending in META-INF/ejb-jar.xml, two parent steps reach the directory that
		// holds META-INF, and that directory is deployed as the module.
		File module = new File(descriptor.toURI()).getParentFile().getParentFile();
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(EJBContainer.MODULES, module);
		EJBContainer container = EJBContainer.createEJBContainer(props);
		try
		{
			EngineLocalHome home = (EngineLocalHome) container.getContext().lookup(
				"java:global/belvarex/EngineBMT!" + EngineLocalHome.class.getName());
			EngineLocal engine = home.create();

			assertArrayEquals(new Object[] { "echo:hello" }, engine.invokeEngine(EchoServant.class.getName(), new Object[] { "hello" }));

			try
			{
				engine.invokeEngine(String.class.getName(), new Object[] { "hello" });
				fail("a class that is no engine servant was invoked");
			}
			catch (InvalidClassInvocationException e)
			{
				// The exception message is passed as the assertion message, so a failure shows its
				// text.
				assertTrue(e.getMessage(), e.getMessage().contains("may not be used with invokeEngine"));
			}
		}
		finally
		{
			// Closing in finally releases the container even when an assertion fails.
			container.close();
		}
	}
}
