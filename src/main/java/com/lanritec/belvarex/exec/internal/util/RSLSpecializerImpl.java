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
 This implementation of RSLSpecializer works against a given RuleSetListImpl
 and needs to be instanced through a RuleSetListImpl.getSpecializer() call
 to get a RuleSetListImpl instance to work against.
*/
public class RSLSpecializerImpl extends SpecializerImpl implements RSLSpecializer {
  /** @name Version */
  //@{
  //! RCS version tag
  public static final String VERSION = ModuleVersion.register("$Id: RSLSpecializerImpl.java 0 2019-10-10 14:59:03Z - $");//$NON-NLS-$
  //@}

  /** @name Data Members */
  //@{
  //! Logging
  protected static final LogHelper oLog = new LogHelper(RulesetListImpl.class);

  //! Internal member - the RuleSetListImpl this instance is working against
  private RulesetListImpl rslImpl = null;
  //@}

  private RSLSpecializerImpl() {}

  /**
   Constructor used by RuleSetListImpl through a getSpecializer() call to
   return an configured instance of RSLSpecializerImpl

   @param rsl The RuleSetListImpl to be specialized
   */
  public RSLSpecializerImpl(RulesetListImpl rsl) {
    this.rslImpl = rsl;
  }

  /**
   @see com.lanritec.belvarex.exec.external.basic.RSLSpecializer RSLSpecializer::getSpecializedList
   */
  @Override
  public List<RuleSetSpecification> getSpecializedList() {
    // Stays null when the list is not specialized; the set is only read under the same
    // isSpecialized() check.
    Set<String> doNotAddAsLocalized = null;

    // With a size of zero the result is an empty list.
    int size = rslImpl.sizeUnlocalized();

    // Make the extended list larger than we think we'll need to minimize re-sized
    List<RuleSetSpecification> specializedList = new ArrayList<RuleSetSpecification>(size * 2);

    // Is the unlocalized list specialized?
    if (rslImpl.isSpecialized()) {
      // Seeding the set with every top-level name keeps a specialization that is also listed at
      // top level from being placed ahead of its own position.
      doNotAddAsLocalized = new HashSet<String>(size * 3);

      for (int i = 0; i < size; i++) {
        // This pass must finish before the main loop; a name checked only as it is reached would
        // let an earlier entry's variant shadow a later top-level entry.
        doNotAddAsLocalized.add(rslImpl.getSpecialized(i).getName().toUpperCase());
      }
    }

    for (int i = 0; i < size; i++) {
      RuleSetSpecification rssEntry = rslImpl.getSpecialized(i);

      // If this unlocalized list is 'localized', add all the localized identifiers first
      if (rslImpl.isSpecialized()) {
        // Each entry's specializations go immediately before it, so for top-level [A, B] the
        // result reads A's variants, A, B's variants, B.
        List rssLocalized = specialize(rssEntry,
                                       rslImpl.getSpecializations(),
                                       rslImpl.isMobileOnlySpecialized());

        for (int j = 0; j < rssLocalized.size(); j++) {
          RuleSetSpecification rss = (RuleSetSpecification)rssLocalized.get(j);

          // Names are compared in upper case, so a specialization differing only in case from a
          // top-level name or an earlier one is skipped with a warning rather than added twice.
          if (doNotAddAsLocalized.add(rss.getName().toUpperCase())) {
            specializedList.add(rss);
          }
          else {
            oLog.warn("The rule set list "+
                      rslImpl.toListOfUnlocalizedStrings()+
                      " has localized rule set "+
                      rss+
                      " entered as a top level rule set."+
                      " This configuration is not recommended and should be corrected by removing localized rule sets from access group and application definitions.");
          }
        }
      }

      // Place this identifier in the backup list position
      specializedList.add(rssEntry);
    }

    // return our extended list of rule sets
    return specializedList;
  }
}
