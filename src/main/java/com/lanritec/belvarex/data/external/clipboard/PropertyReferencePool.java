/*
 * Maps reference strings to PropertyReference.I objects through a static pool. Each method
 * forwards its arguments unchanged to one StaticI implementation obtained from the engine
 * provider. Callers resolve references with get, test membership, drain the pool, export its
 * contents or write a usage report, and can read usage statistics. The statistics come in three
 * groups that share the same five measures: all references, automation page references and
 * parameterized data page references.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;
import java.util.Set;

public class PropertyReferencePool
{
	private static final String VERSION = ModuleVersion.register("$Id: PropertyReferencePool.java 187852 2016-04-15 10:18:06Z RileyStone $");

	/**
	 * Resolves the reference text through the implementation; the code here adds no parsing,
	 * caching or null handling of its own.
	 */
	public static PropertyReference.I get(final String aReference) {return si.get(aReference);}

	public static PropertyReference.I get(final String aReference, final boolean aAllowEmptySubscripts) {return si.get(aReference, aAllowEmptySubscripts);}

	/**
	 * Passes the text, the caller's already split array and the empty-subscript flag straight
	 * through together.
	 */
	public static PropertyReference.I get(final String aReference, final String[] parsedReference, final boolean aAllowEmptySubscripts) {return si.get(aReference, parsedReference, aAllowEmptySubscripts);}
	
	public static boolean containsReference(final PropertyReference.I aPropRef) { return si.containsReference(aPropRef); }

	/**
	 * Current and cumulative counts are ints, while hit, miss and memory totals are longs; the
	 * same split holds for the automation and parameterized data page groups below.
	 */
	public static int getCurrentReferenceCount() { return si.getCurrentReferenceCount(); }

	public static int getCumulativeReferenceCount() { return si.getCumulativeReferenceCount(); }

	public static long hitCount() { return si.hitCount(); }

	public static long missCount() { return si.missCount(); }

	public static long getCumulativeMemorySize() { return si.getCumulativeMemorySize(); }

	public static int getCurrentReferenceCountForAutomationPageReferences() {return si.getCurrentReferenceCountForAutomationPageReferences();}

	public static int getCumulativeReferenceCountForAutomationPageReferences() {return si.getCumulativeReferenceCountForAutomationPageReferences();}

	public static long hitCountForAutomationPageReferences() {return si.hitCountForAutomationPageReferences();}

	public static long missCountForAutomationPageReferences() {return si.missCountForAutomationPageReferences();}

	public static long getCumulativeMemorySizeForAutomationPageReferences() {return si.getCumulativeMemorySizeForAutomationPageReferences();}

	public static int getCurrentReferenceCountForParameterizedDataPageReferences() {return si.getCurrentReferenceCountForParameterizedDataPageReferences();}

	public static int getCumulativeReferenceCountForParameterizedDataPageReferences() {return si.getCumulativeReferenceCountForParameterizedDataPageReferences();}

	public static long hitCountForParameterizedDataPageReferences() {return si.hitCountForParameterizedDataPageReferences();}

	public static long missCountForParameterizedDataPageReferences() {return si.missCountForParameterizedDataPageReferences();}

	public static long getCumulativeMemorySizeForParameterizedDataPageReferences() {return si.getCumulativeMemorySizeForParameterizedDataPageReferences();}

	/**
	 * drainAll and exportReferences both act through the implementation. exportReferences returns
	 * a raw Set, so the element type is not checked at compile time.
	 */
	public static void drainAll() {si.drainAll();}

	public static Set exportReferences() {return si.exportReferences();}	
	
	public static void writePropertyReferencePoolUsageReport(PrintWriter aPrintWriter)
	{
		si.writePropertyReferencePoolUsageReport(aPrintWriter);
	}


  /**
   * Within this class StaticI means this nested interface, not the package-level StaticI. Its
   * methods mirror the static facade one for one.
   */
  public interface StaticI 
  {
      PropertyReference.I get(final String aReference);
      
      PropertyReference.I get(final String aReference, final boolean aAllowEmptySubscripts);
      
      PropertyReference.I get(final String aReference, final String[] parsedReference, final boolean aAllowEmptySubscripts);
      
      boolean containsReference(final PropertyReference.I aPropRef);
      
      void drainAll();
      
      Set exportReferences();
      
      void writePropertyReferencePoolUsageReport(PrintWriter aPrintWriter);
      
      int getCurrentReferenceCount();

      int getCumulativeReferenceCount();

      long hitCount();

      long missCount();

      long getCumulativeMemorySize();
      
      int getCurrentReferenceCountForAutomationPageReferences();
      
      int getCumulativeReferenceCountForAutomationPageReferences();
      
      long hitCountForAutomationPageReferences();
      
      long missCountForAutomationPageReferences();
      
      long getCumulativeMemorySizeForAutomationPageReferences();
      
      int getCurrentReferenceCountForParameterizedDataPageReferences();
      
      int getCumulativeReferenceCountForParameterizedDataPageReferences();
      
      long hitCountForParameterizedDataPageReferences();
      
      long missCountForParameterizedDataPageReferences();
      
      long getCumulativeMemorySizeForParameterizedDataPageReferences();
      
  }
  
  
  /**
   * This field is declared after the static methods but is assigned during class initialization.
   * Java completes that initialization before any of those methods can run, so the textual order
   * does not matter here.
   */
  private static StaticI si = PREngineProvider.getData().getPropertyReferencePoolStaticCaller();
}
