package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * A {@link PropertyReferenceResolver} is responsible for resolving a
 * property reference.
 */
public interface PropertyReferenceResolver {
	String VERSION = ModuleVersion.register("$Id: PropertyReferenceResolver.java 190067 2016-04-29 13:23:10Z JohnSample $");

	/**
	 * This method takes a property reference in its standard dot-notation and
	 * resolves it to a class name, column name, and linked class name as
	 * appropriate.
	 * 
	 * @param reference
	 *            A property reference in standard dot-notation, for example:
	 *            .Property1.SubProperty1 or
	 *            PropertyReferenceResolverFactory.pyID
	 * @param className
	 *            The class for which we should resolve the initial property.
	 * @param reportContext
	 *            The {@link ReportContent} which contains the information to
	 *            resolve the reference.
	 * @return A {@link PropertyReference} object that contains all of the
	 *         information about a property that has been resolved. If a
	 *         reference is not supported or cannot be resolved it should be
	 *         <i>**null**</i>.
	 */
	public PropertyReference resolve(String reference, String className,
			ReportContent reportContext, PRThread thread);
}
