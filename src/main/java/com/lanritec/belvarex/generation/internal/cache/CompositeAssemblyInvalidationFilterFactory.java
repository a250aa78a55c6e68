/*
 * Builds a composite filter out of a fixed set of factories, making one new filter per factory for
 * each rule change. Filters are added in argument order, which is also their evaluation order.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Arrays;
import java.util.List;

public class CompositeAssemblyInvalidationFilterFactory implements AssemblyInvalidationFilterFactory {

  private static final String VERSION =
    ModuleVersion.register("$Id: CompositeAssemblyInvalidationFilterFactory.java 14491 2011-09-23 01:42:12Z devuser3 $");

  private List<AssemblyInvalidationFilterFactory> filterTypes;
  
  public CompositeAssemblyInvalidationFilterFactory(AssemblyInvalidationFilterFactory...filterTypes){
    // Arrays.asList wraps the varargs array in a fixed-size list; no factories gives a list with
    // no elements.
    this.filterTypes = Arrays.asList(filterTypes);
  }
  
  @Override
  public AssemblyInvalidationFilter create(StringMap whichRuleDataChanged) {
    CompositeAssemblyInvalidationFilter newCompositeFilter = new CompositeAssemblyInvalidationFilter(); 
    for (AssemblyInvalidationFilterFactory factory: filterTypes){
      // A factory that returns the empty filter adds nothing, because addFilter drops it.
      newCompositeFilter.addFilter(factory.create(whichRuleDataChanged));
    }
    return newCompositeFilter;
  }
}
