/*
 * Turns the wrapped rule set list into a flat list of rule set specifications, with specialized
 * variants. getSpecializedList reads entries from that list by index. When the list is marked
 * specialized, it runs each entry through the inherited specialize call and merges the variants
 * with the original entries, removing names that repeat regardless of letter case. The wrapped
 * list must come through the public constructor, because the no-argument constructor is private.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.basic.RSLSpecializer;
import com.lanritec.belvarex.exec.internal.basic.RulesetListImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * <b>For internal use only.</b>
 * <b>RSLSpecializerImpl implements RSLSpecializer and provides specialized functionality.</b>
 * <p>
 */
public class RSLSpecializerImpl
   extends SpecializerImpl
   implements RSLSpecializer
   {
        /**
         * Version info.
         */
        private static final String VERSION =
            ModuleVersion.register("$Id: RSLSpecializerImpl.java 107176 2014-10-01 17:10:09Z AlexPoe $");

        protected static final LogHelper oLog = new LogHelper(RulesetListImpl.class);


        private RSLSpecializerImpl()
        {
        }

        /**
         * Internal constructor for use by other exec package classes.
         * 
         */
        public RSLSpecializerImpl(RulesetListImpl rslImpl)
        {
            this.rslImpl = rslImpl;
        }

        private RulesetListImpl rslImpl = null;

        @Override
        public List<RuleSetSpecification> getSpecializedList() {
            // Stays null when the list is not specialized, and it is only used inside the branches
            // that test isSpecialized.
            Set<String> doNotAddAsLocalized = null;

            int size = rslImpl.sizeUnlocalized();
            List<RuleSetSpecification> specializedList = new ArrayList<RuleSetSpecification>(size*2);

            // if specialized, create exclusion set of top level RSs names 
            if (rslImpl.isSpecialized()) {
                // Holds every top-level name in upper case, so the loop below refuses any
                // specialized variant whose name matches an original entry in any letter case.
                doNotAddAsLocalized = new HashSet<String>(size*3);

                for (int i=0; i<size; i++) {
                    doNotAddAsLocalized.add(rslImpl.getSpecialized(i).getName().toUpperCase());
                }
            }

            for (int i=0; i<size; i++) {
                RuleSetSpecification rssEntry = rslImpl.getSpecialized(i); 

                if (rslImpl.isSpecialized()) {
                    List rssLocalized = specialize(rssEntry, rslImpl.getSpecializations(), rslImpl.isMobileOnlySpecialized());

                    // Add a localized entry only if its name isn't already a member of doNotAddAsLocalized
                    for (int j=0; j<rssLocalized.size(); j++) {
                        RuleSetSpecification rss = (RuleSetSpecification)rssLocalized.get(j);
                        // Set.add returns false for a name that is already present. This keeps
                        // top-level names out and also drops a variant that a later entry produces
                        // again. For entries A and B where A yields variants A1 and B, A1 is added
                        // and B is only logged.
                        if (doNotAddAsLocalized.add(rss.getName().toUpperCase())) {
                            // okay to add
                            specializedList.add(rss);
                        } else {
                            oLog.warn("The rule set list " + rslImpl.toListOfUnlocalizedStrings() + " has localized rule set " + rss + " entered as a top level rule set. " +
                                    "This configuration is not recommended and should be corrected by removing localized rule sets from access group and application definitions.");
                        }
                    }
                }

                // The original entry is added after its accepted variants, so each entry's
                // variants come ahead of it. Without specialization the result is just the entries
                // in their original order.
                specializedList.add(rssEntry);
            }

            return specializedList;
        }
   }
