package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RDBListSpecification;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class is used to hold a Set that contains 'class:simple rule name' entries for
 * activities that are checked into an authorized user's personal ruleset, for quick
 * lookup of 'what's in the set'. Call invalidate() when the cached set is no longer valid.
 **/
public class PersonalRulesContainer
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: PersonalRulesContainer.java,v 1.10 2006/04/26 21:10:50 devuser Exp $");
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer.class);

  private PRThreadImpl      mThread;
  private PegaDatabase      mDB;
  private Set               mFamilySet;


  private PersonalRulesContainer()
  {
  }

  /**
   * Public constructor.
   * @param aRequestor the requestor
   * @param aSet    the set of strings
   */
  public PersonalRulesContainer(PRRequestor aRequestor, Set aSet)
    {
    // Always works on the requestor's thread named "STANDARD", created if absent.
    mThread  = (PRThreadImpl)((PRRequestorImpl)aRequestor).getOrCreateThread("STANDARD");
    mDB      = (PegaDatabase)mThread.getDatabase();
    mFamilySet = aSet;

    }


    /**
     * Get/return the contained Simple Name Set
     */
    public Set getSet()
    {
        return mFamilySet;
    }


  /**
   * Get a list of all records from the db
   */
  public void getList()
    throws DatabaseException
    {
    // If already loaded, just return
    if(mFamilySet != null)
        return;

    // create backing set
    mFamilySet = new HashSet();

    ClipboardPage listPage = mThread.createPage("Code-Pega-List", null);
    // escape quotes so the ruleset name stays a single SQL literal
    String ruleSetName = mThread.getRequestor().getAuthorizationHandle().getPersonalRuleSetName();
    // A null ruleset name is concatenated as the text null.
    if (ruleSetName != null)
        ruleSetName = ruleSetName.replace("'", "''");
    RDBListSpecification listSpec = mDB.createRDBListSpec("select pzInsKey as \"pzInsKey\", " +
                                        "pxObjClass as \"pxObjClass\", " +
                                        "pxInsName as \"pxInsName\" from\n" +
                                        " {Class: Rule-Obj-Activity}\n" +
                                        " where pyRuleSet = '" + 
                                                ruleSetName + "'\n" +
                                        "order by pzInsKey",
                                        listPage);
    ResultSetPackager packager = listSpec.getResultSetPackager();
                try
                {
                    mDB.list(listSpec, packager);
                    ResultSetIterator results = packager.getResults();

                    try
                    {
                        while (results.hasNext())
                        {
                            StringMap result = results.next();
                            String temp = result.getString("pxInsName");
                            // strip any prefix up to and including '!'
                            int pos = temp.indexOf('!');
                            pos = (pos > -1 ? pos+1 : 0);
                            // key looks like "class:name"
                            mFamilySet.add(result.getString("pxObjClass") + ":" + temp.substring(pos));
                        }
                    }
                    catch (NoSuchElementException e)
                    {
                    }

                }
                finally
                {
                    // Closes the packager even when the query or iteration throws.
                    packager.close();
                }
    }

    /**
     *  Toss out the currently cached list of instances.
     */
    public void invalidate()
    {
        mFamilySet = null;
    }

    public String toString()
    {   // present user's perspective that the contained set is 'it'!
        if (mFamilySet == null)
            return "<null mFamilySet>";

        return this.mFamilySet.toString();
    }

  /**
   * Despite the name, returns true only when the smaller collection is wholly contained in the
   * larger; either side null or empty gives false.
   */
  public boolean sharesMembersOf( String[] aSet )
  {
      // return false if passed or 'cached' lists aren't populated
      if (mFamilySet == null || aSet == null || mFamilySet.size() == 0 || aSet.length == 0)
          return false;

      // When the array is at least as long, each cached key is searched linearly in the array.
      if (mFamilySet.size() > aSet.length)
      {
          // The aSet of Strings is smaller than the members of the calling set.
          // Look for each element of aSet in mFamilySet
          for (int i=0; i<aSet.length; i++)
              if (!mFamilySet.contains(aSet[i]))
                  return false;

          // if we got this far, aSet must be a subset of mFamilySet
          return true;
      }

      // The number of Strings in the array aSet is not smaller than the mFamilySet, try the
      // reverse and look for each member of mFamilySet in aSet Array.

      Iterator iterFamily = mFamilySet.iterator();
      while (iterFamily.hasNext())
      {
          boolean bFoundMatch = false;
          String sValue = (String)iterFamily.next();

          for (int i=0; i<aSet.length && !bFoundMatch; i++)
          {
              if (aSet[i].equals(sValue))
                  bFoundMatch = true;
          }

          if (!bFoundMatch)
              return false;
      }

      // if we got this far, then 'mFamilySet' is not larger than and is a subset of aSet
      return true;
  }


  /**
   * Same containment rule as the array form, using Set lookups on the larger side.
   */
  public boolean sharesMembersOf( Set aSet )
  {
      // return false if passed or 'cached' Sets aren't populated
      if (mFamilySet == null || aSet == null || mFamilySet.size() == 0 || aSet.size() == 0)
      return false;

      Set big ;
      Set small ;
      if (mFamilySet.size() > aSet.size())
          { big = mFamilySet; small = aSet; }
      else
          { small = mFamilySet; big = aSet; }

      Iterator it = small.iterator();
      while (it.hasNext())
      {
          if (!big.contains(it.next()))
              return false;
      }

      // if we got this far, every member of the smaller set is in the larger one
      return true;
  }

}
