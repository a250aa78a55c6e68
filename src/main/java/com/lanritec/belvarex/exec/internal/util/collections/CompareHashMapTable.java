/*
 * Builds a HashMap and a HashtableOfString holding the same 10,000 generated keys, each mapped to
 * an empty string, in a static initializer, so both are filled before main runs. test then
 * performs an identical run of lookups against each table and prints the elapsed milliseconds for
 * each side by side.
 */
package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

public class CompareHashMapTable
{

  public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: CompareHashMapTable.java 0 2019-10-10 14:59:03Z - $");

	private static HashMap	one = new HashMap(10000);
	/**
	 * With capacity 10000 the table gets 17500 slots (10000 × 1.75) and a threshold of 10000; the
	 * 10000 puts below never exceed it, so setup triggers no rehash.
	 */
	private static HashtableOfString	two = new HashtableOfString(10000);
	
	private static String[]				key = new String[10000];

	static
	{
		for ( int i = 0; i < 10000; i++ )
		{
			// Key i embeds i twice, so every key is distinct, e.g. i = 7 gives "7 is the value of
			// this key7.".
			key[i] = ("" + i + " is the value of this key" + i + ".");
			CompareHashMapTable.one.put(CompareHashMapTable.key[i],"");
			CompareHashMapTable.two.put(CompareHashMapTable.key[i],"");
		}
	}	
	public static void main(String[] args)
	{
	    CompareHashMapTable t = new CompareHashMapTable();
	    t.test(args);
	}
	public void test(String[] args)
	{
		long start = System.currentTimeMillis();
		// Each timed block does 10000 × 10000 × 20 = 2,000,000,000 lookups, discarding results;
		// both blocks use the same counts and keys so the two wall-clock figures are comparable.
		for ( int j = 0; j < 10000; j++ )
		{
			for ( int i = 0; i < 10000; i++ )
			{
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
				this.one.get(key[i]);
			}
		}
		long stop = System.currentTimeMillis();
		long diff0 = stop - start;
		
		start = System.currentTimeMillis();
		for ( int j = 0; j < 10000; j++ )
		{
			for ( int i = 0; i < 10000; i++ )
			{
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
				this.two.get(key[i]);
			}
		}
		stop = System.currentTimeMillis();
		long diff1 = stop - start;
		System.out.println("HashMap: " + diff0 + ", HashtableOfString: " + diff1);			
	}
}
