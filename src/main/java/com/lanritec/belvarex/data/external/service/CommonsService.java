/*
 * Declares lookups over class names, prefixes, page classes, joins and tables, most taking a
 * ReportContent or a PRThread. It is one of the ten services that ResolutionServices holds and
 * returns from getCommonsService.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;
import java.util.Optional;

public interface CommonsService {
    ReferenceType getReferenceType(String prefix, ReportContent reportContent);

    /**
     * This overload also takes a List of PageClass, which the two-argument form does not receive.
     */
    ReferenceType getReferenceType(String prefix, ReportContent reportContent, List<PageClass> untangledPageClasses);

    /**
     * The result is an Optional, so the absence of a class name is expressed as empty rather than
     * through the return type.
     */
    Optional<String> getClassNameForPrefix(String prefix, Iterable<? extends PageClass> pageClasses);

    boolean isJoinPrefix(String prefix, Iterable<? extends Join> joins);

    /**
     * InvalidConfigurationException is checked here and on the list-returning variant at the end,
     * so callers of either must handle it.
     */
    String getImplClassForFrameworkClass(String classNameRef, PRThread thread) throws InvalidConfigurationException;

    String getWorkPoolforAbstractClass(String className, String workPool, ReportContent reportContent,
            PRThread thread);

    boolean isDynamicUnion(ReportContent reportContent);

    /**
     * Its result is void, so any outcome can only show up as side effects.
     */
    void updatePagesAndClasses(String classNameKey, String parmValue, Iterable<? extends PageClass> pageClasses);

    boolean isClassGroup(String className, PRThread thread);

    List<String> getAllClassesInTable(String tableName, PRThread thread);
    
    List<String> getClassesInClassGroup(String className, PRThread thread);

	/**
	 * 
	 * @param classNameRef Class name
	 * @param thread the thread
	 * @return The list of the implementation classes for the supplied class.
	 * @throws InvalidConfigurationException 
	 */
	List<String> getImplClassesListForFrameworkClass(String classNameRef, PRThread thread)
			throws InvalidConfigurationException;
}
