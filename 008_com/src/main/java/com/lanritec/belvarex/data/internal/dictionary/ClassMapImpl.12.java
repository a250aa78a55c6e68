package com.lanritec.belvarex.data.internal.dictionary;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.access.ClassSQLImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.external.util.collections.ComplexStringMap;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClassMapImpl implements ClassMap
  {

  protected final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
  private            Map<String, PRClass> mMap = new HashMap<>();
  /**
   * Static, so one setting applies to every instance. While it is false, dump never switches
   * tenants.
   */
  private static boolean                  mIsMultiTenantEnv;
  // Class definitions by class name
  private Map<String, StringMap> mClassDefMap = new HashMap<>();

  /**
   * dump() - Writes out the contents of this map to the given Writer.
   */
  @Override
  public void dump(PrintWriter aWriter)
  {
    PRClass tCachedClass;
    // Print the column headers
    aWriter.print("Name,Good Class Definition?,Label,RuleSet Name,Directed Parent Specified in Rule-Obj-Class,Actual Directed Parent,Pattern Parent,Base Class,Uses Pattern Inheritance?,Key Properties,Concrete?,Rule?,Uses Rule Resolution?,Has Auto Generated Key?,Uses Inheritance?,Can Have Instances?,Allows Locking?,Custom Lock Properties?,Lock Properties,Head of Class Group?,Class Group,Database Name,Database Table,Instances Marked as Deleted?,Ancestors,Directed Children,Pattern Children,Class Group Members,");
    ClassSQLImpl.dumpHeaders(aWriter);
    aWriter.print(",Property to Column Mappings\n");
    // The read lock is held for the whole walk over mClassDefMap and the lookups in mMap. The
    // finally block always releases it.
    mLock.readLock().lock();
    // The current tenant is captured before the loop so the finally block can restore it after
    // per-class switching, even if writing a row throws.
    String oldTenantName = getTenantId();
    try
    {
      Iterator<String> tClassDefEntryIter = mClassDefMap.keySet().iterator();

      boolean isContextSwitched = true;
      while (tClassDefEntryIter.hasNext())
      {
        String tClassName = tClassDefEntryIter.next();

        // mMap is looked up by the upper-cased class name, while mClassDefMap is iterated by its
        // own keys. A definition with no PRClass under the upper-cased key is reported as a bad
        // class.
        tCachedClass = mMap.get(StringUtils.toUpperCase(null, tClassName));
        if (tCachedClass == null)
        {
          // Each value in mClassDefMap is cast to ComplexStringMap; any other type throws
          // ClassCastException here. The row shows the class name as stored in pyClassName, then
          // "false" for "Good Class Definition?", and no other columns.
          String tLcClassName = (String) ((ComplexStringMap) mClassDefMap.get(tClassName)).get("pyClassName");
          aWriter.print(tLcClassName);
          aWriter.print(",");
          aWriter.print(false);
          aWriter.print("\n");
        }
        else
        {
          if (mIsMultiTenantEnv)
          {
            // A class with no tenant id belongs to the default shared tenant. Each class row is
            // written while that class's tenant is current.
            String tTenantId = tCachedClass.mTenantId != null ? tCachedClass.mTenantId : TenantIdentifier.oDefaultShared.getTenantName();
            isContextSwitched = switchTenantForCurrentRequestor(tTenantId);
          }
        }
        // A class whose tenant could not be resolved gets no row at all, not even the short
        // "false" row used for missing classes.
        if (tCachedClass != null && isContextSwitched)
        {
          dumpClass(tCachedClass, aWriter);
        }
      }
    }
    finally
    {
      mLock.readLock().unlock();
      if (mIsMultiTenantEnv)
      {
        // Restores the tenant that was current on entry. This runs after the read lock is released
        // and also when the loop ends early with an exception.
        switchTenantForCurrentRequestor(oldTenantName);
      }

    }
  }

  @Override
  public void dump(PrintWriter aWriter, String sRuleSetName)
  {
    PRClass tCachedClass;
    // Print the column headers
    aWriter.print("Name,Good Class Definition?,Label,RuleSet Name,Directed Parent Specified in Rule-Obj-Class,Actual Directed Parent,Pattern Parent,Base Class,Uses Pattern Inheritance?,Key Properties,Concrete?,Rule?,Uses Rule Resolution?,Has Auto Generated Key?,Uses Inheritance?,Can Have Instances?,Allows Locking?,Custom Lock Properties?,Lock Properties,Head of Class Group?,Class Group,Database Name,Database Table,Instances Marked as Deleted?,Ancestors,Directed Children,Pattern Children,Class Group Members,");
    ClassSQLImpl.dumpHeaders(aWriter);
    aWriter.print(",Property to Column Mappings\n");
    mLock.readLock().lock();
    String oldTenantName = getTenantId();
    try
    {
      Iterator<String> tClassDefEntryIter = mClassDefMap.keySet().iterator();

      boolean isContextSwitched = true;
      while (tClassDefEntryIter.hasNext())
      {
        String tClassName = tClassDefEntryIter.next();

        tCachedClass = mMap.get(StringUtils.toUpperCase(null, tClassName));
        if (tCachedClass == null)
        {
          appendClassName(aWriter, sRuleSetName, tClassName);
        }
        else
        {
          if (mIsMultiTenantEnv)
          {
            String tTenantId = tCachedClass.mTenantId != null ? tCachedClass.mTenantId : TenantIdentifier.oDefaultShared.getTenantName();
            isContextSwitched = switchTenantForCurrentRequestor(tTenantId);
          }
        }
        if (tCachedClass != null && isContextSwitched)
        {
          dumpClass(tCachedClass, aWriter, sRuleSetName);
        }
      }
    }
    finally
    {
      mLock.readLock().unlock();
      if (mIsMultiTenantEnv)
      {
        switchTenantForCurrentRequestor(oldTenantName);
      }
    }
  }

  /**
   * Writes the short "not a good class" row only when no rule set filter is given. With a filter,
   * classes that have no PRClass are left out entirely.
   */
  private void appendClassName(PrintWriter aWriter, String sRuleSetName, String tClassName)
  {
    if (StringUtils.isBlank(sRuleSetName))
    {
      String tLcClassName = (String) ((ComplexStringMap) mClassDefMap.get(tClassName)).get("pyClassName");
      aWriter.print(tLcClassName);
      aWriter.print(",");
      aWriter.print(false);
      aWriter.print("\n");

    }
  }

  /**
   * Writes one CSV row in exactly the column order of the header printed by dump. Every field is
   * followed by a comma, so adding, removing or reordering a field here must be matched in the
   * header, in ClassSQLImpl's header and dump, and in the unfiltered dumpClass.
   */
  private void dumpClass(PRClass aClass, PrintWriter aWriter, String sRuleSetName)
  {
    DatabaseTable tTable;

    ClassDefinitionImpl tDef = aClass.mDef;
    if (tDef == null)
    {
      // An error line replaces the whole row, so this class has no CSV columns in the output.
      aWriter.println("ERROR: Class " + aClass.mName + " has a null definition");
      return;
    }

    // Only classes whose definition belongs to the requested rule set produce a row. The
    // null-definition error above is still written for classes in any rule set.
    if (sRuleSetName.equals(aClass.mDef.getRuleSetName()))
    {
      aWriter.print(tDef.getName());
      aWriter.print(",");
      aWriter.print(true);
      aWriter.print(",");
      StringMap tDefMap = tDef.getDefinition();
      if (tDefMap == null)
      {
        // This returns after two columns are already written, so the row is cut short and ends
        // with the error text.
        aWriter.println("ERROR: Class " + tDef.getName() + " has a null condensed clipboard page definition");
        return;
      }
      String tLabel = tDefMap.getString("pyLabel");

      if (tLabel != null)
      {
        // The label is the only field passed through CSV escaping; every other value is printed
        // as-is.
        StringUtils.writeEscapedCSVEntry(tLabel, aWriter);
      }
      aWriter.print(",");
      aWriter.print(tDef.getRuleSetName());
      aWriter.print(",");
      String tSpecifiedDirectedParentName = tDef.getSpecifiedDirectedParentName();
      if (tSpecifiedDirectedParentName != null)
      {
        aWriter.print(tSpecifiedDirectedParentName);
      }
      aWriter.print(",");
      ClassDefinition tActualDirectedParent = tDef.getDirectedParent();
      if (tActualDirectedParent != null)
      {
        aWriter.print(tActualDirectedParent.getName());
      }
      aWriter.print(",");
      ClassDefinition tPatternParent = tDef.getPatternParent();
      if (tPatternParent != null)
      {
        aWriter.print(tPatternParent.getName());
      }
      aWriter.print(",");

      if (aClass.mBaseClass != null)
      {
        if (aClass.mBaseClass.mDef == null)
        {
          aWriter.print("ERROR: The base class " + aClass.mBaseClass.mName + " for " + tDef.getName() + " is null");
        }
        else
        {
          aWriter.print(aClass.mBaseClass.mDef.getName());
        }
      }
      aWriter.print(",");
      aWriter.print(tDef.usesPatternInheritance());
      aWriter.print(",");
      // Key properties
      Collection<String> tKeyProperties = tDef.getKeyPropertyList();
      if (tKeyProperties != null)
      {
        Iterator<String> tIter = tKeyProperties.iterator();
        while (tIter.hasNext())
        {
          aWriter.print(tIter.next());
          aWriter.print(" ");
        }
      }
      aWriter.print(",");
      aWriter.print(tDef.isConcrete());
      aWriter.print(",");
      aWriter.print(tDef.isRule());
      aWriter.print(",");
      aWriter.print(tDef.usesRuleResolution());
      aWriter.print(",");
      aWriter.print(tDef.hasAutoGeneratedKey());
      aWriter.print(",");
      aWriter.print(tDef.usesInheritance());
      aWriter.print(",");
      aWriter.print(tDef.canWriteInstances());
      aWriter.print(",");
      aWriter.print(tDef.allowsLocking());
      aWriter.print(",");
      aWriter.print(tDef.hasCustomLockProperties());
      aWriter.print(",");

      Collection<String> tLockProperties = tDef.getLockPropertyList();
      if (tLockProperties != null)
      {
        Iterator<String> tIter2 = tLockProperties.iterator();
        while (tIter2.hasNext())
        {
          aWriter.print(tIter2.next());
          aWriter.print(" ");
        }
      }
      aWriter.print(",");

      aWriter.print(tDef.isHeadOfClassGroup());
      aWriter.print(",");
      ClassDefinition tClassGroup = tDef.getClassGroup();
      if (tClassGroup != null)
      {
        aWriter.print(tClassGroup.getName());
      }
      aWriter.print(",");

      // Storage information
      tTable = null;
      if (aClass.mTableMap != null)
      {
        tTable = aClass.mTableMap.getPrimaryStorageLocation();
      }

      // "?" marks a class with no table map, or with no primary storage location.
      aWriter.print(tTable == null ? "?" : tTable.getDBName());
      aWriter.print(",");

      aWriter.print(tTable == null ? "?" : tTable.getFullyQualifiedTableName());
      aWriter.print(",");
      aWriter.print(tDef.markInstancesAsDeleted());

      aWriter.print(",");
      dumpAncestorInfo(aWriter, tDef);
      dumpDirectedChildInfo(aClass, aWriter, tDef);
      dumpPatternChildInfo(aClass, aWriter, tDef);
      dumpClassGroupMembersInfo(aClass, aWriter, tDef);
      // SQL
      ClassSQLImpl tClassSQL = null;
      if (aClass.mSQL != null)
      {
        tClassSQL = (ClassSQLImpl) aClass.mSQL;
      }

      if (tClassSQL == null)
      {
        // Writes placeholder columns in place of the SQL dump so the columns after it keep their
        // positions.
        ClassSQLImpl.dumpNulls(aWriter);
        aWriter.print(",");
      }
      else
      {
        tClassSQL.dump(aWriter);
        aWriter.print(",");
      }

      dumpPropertyToColumnMapInfo(aClass, aWriter, tDef);
    }
  }

  /**
   * Multi-valued cells are space-separated and end with a trailing space. A null entry writes an
   * error into the cell and stops the list, but the closing comma is still written so the columns
   * stay aligned.
   */
  private void dumpAncestorInfo(PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Ancestors
    Iterator tIter = tDef.getAncestorIter();
    if (tIter != null)
    {
      while (tIter.hasNext())
      {
        ClassDefinition tAncestor = (ClassDefinition) tIter.next();
        if (tAncestor == null)
        {
          aWriter.print("ERROR: Ancestor iterator for class " + tDef.getName() + " returned null");
          break;
        }
        aWriter.print(tAncestor.getName());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");
  }

  /**
   * On a null child or a child with no definition, the error text ends the cell and any later
   * children are not listed.
   */
  private void dumpDirectedChildInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Directed children
    if (aClass.mDirectedChildren != null)
    {
      Iterator tIter = aClass.mDirectedChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Directed children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Directed child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
  }

  private void dumpPatternChildInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Pattern children
    if (aClass.mPatternChildren != null)
    {
      Iterator tIter = aClass.mPatternChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Pattern children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Pattern child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
  }

  private void dumpClassGroupMembersInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Class group members
    if (aClass.mClassGroupMembers != null)
    {
      Iterator tIter = aClass.mClassGroupMembers.iterator();
      while (tIter.hasNext())
      {
        PRClass tMember = (PRClass) tIter.next();
        if (tMember == null)
        {
          aWriter.print("ERROR: Class group members for class " + tDef.getName() + " contains a null entry");
          break;
        }
        else
        {
          if (tMember.mDef == null)
          {
            aWriter.print("ERROR: Class group members " + tMember.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tMember.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
  }

  /**
   * Last column of the row, which this method ends with a newline. Each mapping is written as
   * value->key, in the map's entry order. "?" means no map is stored under the null key, and
   * "trivial" means the map reports itself as trivial.
   */
  private void dumpPropertyToColumnMapInfo(PRClass aClass, PrintWriter aWriter, ClassDefinitionImpl tDef)
  {
    // Property Map (property to column mappings)
    ColumnPropertyMap tMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      // Only the map stored under the null key is reported.
      tMap = aClass.mColumnPropertyMap.get(null);
    }
    if (tMap == null)
    {
      aWriter.print("?");
    }
    else
    {
      if (tMap.isTrivial())
      {
        aWriter.print("trivial");
      }
      else
      {
        Iterator tIter = tMap.getMappings().iterator();
        while (tIter.hasNext())
        {
          Map.Entry tEntry = (Map.Entry) tIter.next();
          if (tEntry == null)
          {
            aWriter.print("ERROR: Property-to-column mappings for class " + tDef.getName() + " contains a null entry");
            break;
          }
          else
          {
            aWriter.print(tEntry.getValue());
            aWriter.print("->");
            aWriter.print(tEntry.getKey());
            aWriter.print(" ");
          }
        }
      }
    }

    aWriter.print("\n");
  }

  /**
   * Makes sTenantId current for the requestor on this thread. Returns false only when the tenant
   * information cache has no entry for the id; the requestor is left unchanged in that case. When
   * there is no thread context, a known tenant still returns true without changing anything.
   */
  private boolean switchTenantForCurrentRequestor(String sTenantId)
  {

    PRThread tThread = ThreadContainer.get();

    ITenantInformation tenInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(sTenantId);
    if (tenInfo != null)
    {
      String sTenantName = tenInfo.getTenantName();
      if (tThread != null)
      {

        IPRRequestor tReq = (IPRRequestor) tThread.getRequestor();
        tReq.setTenantName(sTenantName);
      }
      return true;
    }
    return false;
  }

  /**
   * Same row layout as the rule-set variant, with no rule set filter. The two must stay
   * column-for-column identical because both follow the same header.
   */
  private void dumpClass(PRClass aClass, PrintWriter aWriter)
  {
    DatabaseTable tTable;

    ClassDefinitionImpl tDef = aClass.mDef;
    if (tDef == null)
    {
      aWriter.println("ERROR: Class " + aClass.mName + " has a null definition");
      return;
    }

    aWriter.print(tDef.getName());
    aWriter.print(",");
    aWriter.print(true);
    aWriter.print(",");
    StringMap tDefMap = tDef.getDefinition();
    if (tDefMap == null)
    {
      aWriter.println("ERROR: Class " + tDef.getName() + " has a null condensed clipboard page definition");
      return;
    }
    String tLabel = tDefMap.getString("pyLabel");

    if (tLabel != null)
    {
      StringUtils.writeEscapedCSVEntry(tLabel, aWriter);
    }
    aWriter.print(",");
    aWriter.print(tDef.getRuleSetName());
    aWriter.print(",");
    String tSpecifiedDirectedParentName = tDef.getSpecifiedDirectedParentName();
    if (tSpecifiedDirectedParentName != null)
    {
      aWriter.print(tSpecifiedDirectedParentName);
    }
    aWriter.print(",");
    ClassDefinition tActualDirectedParent = tDef.getDirectedParent();
    if (tActualDirectedParent != null)
    {
      aWriter.print(tActualDirectedParent.getName());
    }
    aWriter.print(",");
    ClassDefinition tPatternParent = tDef.getPatternParent();
    if (tPatternParent != null)
    {
      aWriter.print(tPatternParent.getName());
    }
    aWriter.print(",");

    if (aClass.mBaseClass != null)
    {
      if (aClass.mBaseClass.mDef == null)
      {
        aWriter.print("ERROR: The base class " + aClass.mBaseClass.mName + " for " + tDef.getName() + " is null");
      }
      else
      {
        aWriter.print(aClass.mBaseClass.mDef.getName());
      }
    }
    aWriter.print(",");
    aWriter.print(tDef.usesPatternInheritance());
    aWriter.print(",");
    // Key properties
    Collection<String> tKeyProperties = tDef.getKeyPropertyList();
    if (tKeyProperties != null)
    {
      Iterator<String> tIter = tKeyProperties.iterator();
      while (tIter.hasNext())
      {
        aWriter.print(tIter.next());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");
    aWriter.print(tDef.isConcrete());
    aWriter.print(",");
    aWriter.print(tDef.isRule());
    aWriter.print(",");
    aWriter.print(tDef.usesRuleResolution());
    aWriter.print(",");
    aWriter.print(tDef.hasAutoGeneratedKey());
    aWriter.print(",");
    aWriter.print(tDef.usesInheritance());
    aWriter.print(",");
    aWriter.print(tDef.canWriteInstances());
    aWriter.print(",");
    aWriter.print(tDef.allowsLocking());
    aWriter.print(",");
    aWriter.print(tDef.hasCustomLockProperties());
    aWriter.print(",");

    Collection<String> tLockProperties = tDef.getLockPropertyList();
    if (tLockProperties != null)
    {
      Iterator<String> tIter2 = tLockProperties.iterator();
      while (tIter2.hasNext())
      {
        aWriter.print(tIter2.next());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");

    aWriter.print(tDef.isHeadOfClassGroup());
    aWriter.print(",");
    ClassDefinition tClassGroup = tDef.getClassGroup();
    if (tClassGroup != null)
    {
      aWriter.print(tClassGroup.getName());
    }
    aWriter.print(",");

    // Storage information
    tTable = null;
    if (aClass.mTableMap != null)
    {
      tTable = aClass.mTableMap.getPrimaryStorageLocation();
    }

    aWriter.print(tTable == null ? "?" : tTable.getDBName());
    aWriter.print(",");

    aWriter.print(tTable == null ? "?" : tTable.getFullyQualifiedTableName());
    aWriter.print(",");
    aWriter.print(tDef.markInstancesAsDeleted());

    aWriter.print(",");
    // Ancestors
    Iterator tIter = tDef.getAncestorIter();
    if (tIter != null)
    {
      while (tIter.hasNext())
      {
        ClassDefinition tAncestor = (ClassDefinition) tIter.next();
        if (tAncestor == null)
        {
          aWriter.print("ERROR: Ancestor iterator for class " + tDef.getName() + " returned null");
          break;
        }
        aWriter.print(tAncestor.getName());
        aWriter.print(" ");
      }
    }
    aWriter.print(",");
    // Directed children
    if (aClass.mDirectedChildren != null)
    {
      tIter = aClass.mDirectedChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Directed children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Directed child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
    // Pattern children
    if (aClass.mPatternChildren != null)
    {
      tIter = aClass.mPatternChildren.iterator();
      while (tIter.hasNext())
      {
        PRClass tChild = (PRClass) tIter.next();
        if (tChild == null)
        {
          aWriter.print("ERROR: Pattern children for class " + tDef.getName() + " contains null");
          break;
        }
        else
        {
          if (tChild.mDef == null)
          {
            aWriter.print("ERROR: Pattern child " + tChild.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tChild.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
    // Class group members
    if (aClass.mClassGroupMembers != null)
    {
      tIter = aClass.mClassGroupMembers.iterator();
      while (tIter.hasNext())
      {
        PRClass tMember = (PRClass) tIter.next();
        if (tMember == null)
        {
          aWriter.print("ERROR: Class group members for class " + tDef.getName() + " contains a null entry");
          break;
        }
        else
        {
          if (tMember.mDef == null)
          {
            aWriter.print("ERROR: Class group members " + tMember.mName + " for class " + tDef.getName() + " has a null definition");
            break;
          }
          else
          {
            aWriter.print(tMember.mDef.getName());
            aWriter.print(" ");
          }
        }
      }
    }
    aWriter.print(",");
    // SQL
    ClassSQLImpl tClassSQL = null;
    if (aClass.mSQL != null)
    {
      tClassSQL = (ClassSQLImpl) aClass.mSQL;
    }

    if (tClassSQL == null)
    {
      ClassSQLImpl.dumpNulls(aWriter);
      aWriter.print(",");
    }
    else
    {
      tClassSQL.dump(aWriter);
      aWriter.print(",");
    }

    // Property Map (property to column mappings)
    ColumnPropertyMap tMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      tMap = aClass.mColumnPropertyMap.get(null);
    }
    if (tMap == null)
    {
      aWriter.print("?");
    }
    else
    {
      if (tMap.isTrivial())
      {
        aWriter.print("trivial");
      }
      else
      {
        tIter = tMap.getMappings().iterator();
        while (tIter.hasNext())
        {
          Map.Entry tEntry = (Map.Entry) tIter.next();
          if (tEntry == null)
          {
            aWriter.print("ERROR: Property-to-column mappings for class " + tDef.getName() + " contains a null entry");
            break;
          }
          else
          {
            aWriter.print(tEntry.getValue());
            aWriter.print("->");
            aWriter.print(tEntry.getKey());
            aWriter.print(" ");
          }
        }
      }
    }

    aWriter.print("\n");
  }

  /**
   * Counts PRClass entries in mMap. This can differ from the number of definitions in mClassDefMap
   * that dump walks.
   */
  @Override
  public long getTotalCount()
  {
    long cacheCount = 0;
    cacheCount = mMap.size();
    return cacheCount;
  }

  @Override
  public long getTotalSizeEstimate()
  {
    // Rough estimate of 2000 bytes per entry in the class map
    return getPRClassMapSizeWithLock() * 2000;
  }
  /**
   * Strips off the leading "." if present, in a property name.
   * 
   * @param aPropertyName
   *          a non-null property name.
   */
  public static final String normalizePropertyName(String aPropertyName)
  {
    if (aPropertyName.startsWith("."))
    {
      return aPropertyName.substring(1);
    }
    return aPropertyName;
  }
  
}
