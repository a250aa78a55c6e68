/*
 * Defines a fixed list of six system pages, each an InsID built from two strings. It answers
 * whether a given id is one of them by looking it up in a set.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.staticpage;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.InsID;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.StaticPagesDefinition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SimpleStaticPagesDefinition implements StaticPagesDefinition {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final InsID[] STATIC_PAGES = {
        new InsID("Data-Admin-Operator-AccessGroup", "AccessGroup"), new InsID("Rule-Application", "Application"), new InsID("Data-Admin-Organization", "Org"),
        new InsID("Data-Admin-OrgDivision", "OrgDivision"), new InsID("Code-Pega-Process", "pxProcess"), new InsID("Code-Pega-Thread", "pxThread")};

    /**
     * Lookups rely on InsID's equals and hashCode. The set is wrapped as unmodifiable, so entries
     * cannot be added or removed through it.
     */
    private static final Set<InsID> STATIC_PAGES_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(STATIC_PAGES)));

    public static InsID[] getStaticPages() {
        return STATIC_PAGES;
    }

    @Override
    public boolean isPageStatic(InsID id) {
        return STATIC_PAGES_SET.contains(id);
    }
}
