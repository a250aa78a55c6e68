/*
 * Compares two strings with a named operator and returns a boolean. It first tries to treat both
 * strings as date-times or times, and otherwise compares them as text. invoke unpacks three string
 * arguments and calls compareTwoValues08_01_01. That method trims both values and may hand off to
 * callCompareTwoDateTimes or callCompareTwoNumbers; if it does not, it maps the comparator to a
 * test on String.compareTo, on substrings, on emptiness or on boolean text. Both hand-offs reach
 * their targets through call sites linked on first use via bootstrapHandle. The nested Linkage
 * class keeps each linked call site, handle or linkage error in one of three shared atomic cells,
 * so every later call reuses the first outcome.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Rule utility function: compareTwoValues implementation class.
 */
public class compareTwoValues_080101__2338610874170663427 extends pega_rules_expressionevaluators
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);


	/**
	 * Expects at least three elements, each a String or null; a shorter array or another type
	 * throws here, before any comparison runs, and the boolean result is autoboxed.
	 */
	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue = compareTwoValues08_01_01((String)aArgs[0],(String)aArgs[1],(String)aArgs[2]);
		return pzReturnValue;
	}

	
	/**
	 * A null value or null comparator ends in a NullPointerException that the catch at the end
	 * turns into false; every other exception passes through to the caller.
	 */
	public static final boolean compareTwoValues08_01_01(String lValue, String comparator, String rValue)
	{
		try
		{
		  // Trimming means every later test, including IS EMPTY, sees the values without
		  // surrounding whitespace, so "   " counts as empty.
		  lValue = lValue.trim();
		  rValue = rValue.trim();
  
		  //If left value is dateTime format, 
		  //then right value should also be dateTime format
		  if(lValue.length() > 4 && rValue.length() > 4 && 
			 lValue.length() < 40 && rValue.length() < 40 && 
			 lValue.indexOf("PEGA") != 0 && rValue.indexOf("PEGA") != 0)
		  {
			    // Reached only when both trimmed values are 5 to 39 characters long and neither
			    // starts with the uppercase prefix tested above; shorter values such as "1234" go
			    // straight to text comparison.
			    Date dateRValue = null;
				Date dateLValue = null;
				
				// The date attempt starts only if the left value contains a digit, and then only
				// once a digit turns up in the right value; values without digits skip to text
				// comparison.
				char [] myLChars = lValue.toCharArray();
				int lLen = myLChars.length;
				
				for(int i = 0; i < lLen; i++)
				{
				   if(Character.isDigit(myLChars[i]))
				   {
					  char [] myRChars = rValue.toCharArray();
					  int rLen = myRChars.length;
					  
					  for(int j = 0; j < rLen; j++)
					  {
				  	      // The parses below work on the whole strings, not on position j, so each
				  	      // digit in the right value repeats the same attempt with the same
				  	      // outcome.
				  	      if(Character.isDigit(myRChars[j]))
						  {
							  // A left date-time is compared as a date-time only if the right
							  // value also parses as one; if it does not, the time parse is not
							  // tried and the loop goes on.
							  dateLValue = PRDateFormat.parseIfDateTime(null, null, null, lValue);
							  if(dateLValue != null)
							  {
								   dateRValue = PRDateFormat.parseIfDateTime(null, null, null, rValue);
								   if(dateRValue != null)
								   {
									   return callCompareTwoDateTimes(lValue, comparator, rValue);
								   }
							  }
							  else
							  {
								   // Tried only when the left value is not a date-time; both times
								   // become epoch milliseconds, which widen from long to double
								   // when passed to callCompareTwoNumbers.
								   dateLValue = PRDateFormat.parseIfTime(null, null, null, lValue);
								   if(dateLValue != null)
								   {
									   dateRValue = PRDateFormat.parseIfTime(null, null, null, rValue);
									   if(dateRValue != null)
									   {
										   return callCompareTwoNumbers(dateLValue.getTime(), comparator, dateRValue.getTime());
									   }
								   }
							  }
						  }
					  }
					  //the date check runs only once, at the first digit of the left value
					  break; 
				   }
				}
		  }
		
		  // Plain case-sensitive lexicographic order, not numeric: "10" against "9" compares '1'
		  // with '9' and gives a negative result, so ">" returns false and "<" returns true.
		  int compareResult = lValue.compareTo(rValue);
		  
		  // Uppercasing makes every operator name case-insensitive, so "equals" and "Is Less Than"
		  // both match; the values themselves keep their case.
		  String uComparator = comparator.toUpperCase();
		  
		  if (uComparator.compareTo("=") == 0) 
		  {
				// Operators are tried in order and the first match decides. STARTS WITH, CONTAINS
				// and ENDS WITH look for the trimmed right value in the trimmed left one. IS EMPTY
				// and IS NOT EMPTY look only at the left value. IS TRUE and IS FALSE need the left
				// value to be exactly lowercase "true" or "false", so "TRUE" matches neither. Any
				// other operator yields false.
				if (compareResult == 0) 
				  { return true; }
				else 
			      { return false; }
		  }
		  else if(uComparator.compareTo("!=") == 0) 
		  {
			if (compareResult != 0) 
			  { return true; }
			else 
			  { return false; }	
		  }
		  else if (uComparator.compareTo(">") == 0) 
		  {
			if (compareResult > 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if (uComparator.compareTo("<") == 0) 
		  {
			if (compareResult < 0) 
			  { return true; }
			else
			  { return false; }
		  }
		  else if (uComparator.compareTo(">=") == 0) 
		  {
			if (compareResult >= 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if (uComparator.compareTo("<=") == 0) 
		  {
			if (compareResult <= 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if ((uComparator.compareTo("EQUALS") == 0) || (uComparator.compareTo("IS EQUAL TO") == 0)) 
		  {
			// The word forms repeat the symbol tests: EQUALS and IS EQUAL TO act as "=", and the
			// IS ... THAN forms act as ">", "<", ">=" and "<=".
			if (compareResult == 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if ((uComparator.compareTo("DOES NOT EQUAL") == 0) || (uComparator.compareTo("IS NOT EQUAL TO") == 0)) 
		  {
			if (compareResult != 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if (uComparator.compareToIgnoreCase("IS GREATER THAN") == 0) 
		  {
			if (compareResult > 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if (uComparator.compareToIgnoreCase("IS LESS THAN") == 0) 
		  {
			if (compareResult < 0) 
			  { return true; }
			else
			  { return false; }
		  }
		  else if (uComparator.compareToIgnoreCase("IS GREATER THAN OR EQUAL TO") == 0) 
		  {
			if (compareResult >= 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if (uComparator.compareToIgnoreCase("IS LESS THAN OR EQUAL TO") == 0) 
		  {
			if (compareResult <= 0) 
			  { return true; }
			else 
			  { return false; }
		  }
		  else if (uComparator.compareTo("STARTS WITH") == 0) 
		  { return lValue.startsWith(rValue);


		  }
		  else if (uComparator.compareTo("CONTAINS") == 0) 
		  { return lValue.contains(rValue); 


		  }
		  else if (uComparator.compareTo("ENDS WITH") == 0) 
		  { return lValue.endsWith(rValue); 


		  }
		  else if (uComparator.compareTo("IS EMPTY") == 0) 
		  { return "".equals(lValue); 


		  }
		  else if (uComparator.compareTo("IS NOT EMPTY") == 0) 
		  { return ! "".equals(lValue);


		  }
		  else if (uComparator.compareTo("IS TRUE") == 0) 
		  { return "true".equals(lValue); 


		  }
		  else if (uComparator.compareTo("IS FALSE") == 0) 
		  { return "false".equals(lValue); 


		  }
		  else 
		  { return false; }

		} catch (NullPointerException e) 
		{ return false; }
	}
	
	/**
	 * getRuleSetForUnqualifiedVersion reads the fifth and third entries by index, so the order of
	 * the six entries must stay fixed.
	 */
	private static final String[] pzMetadataString = new String[]
	{
			"compareTwoValues",
			"RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS COMPARETWOVALUES #20180713T131438.393 GMT",
			"08-01-01",
			"20180713T131438.393 GMT",
			"Pega-RULES",
			"Final"
	};
	@Override
	public final String[] pzGetMetaData()
	{
		// Returns the shared array itself, so a write into it by any caller is seen by every later
		// caller and by getRuleSetForUnqualifiedVersion.
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// Builds a new two-element array on each call: the fifth metadata entry followed by the
		// third.
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}

	/**
	 * Cell 0 holds the outcome of linking compareTwoNumbers. The first call builds the call site
	 * through the bootstrap handle; on a LinkageError it stores the error instead. For example, if
	 * linking fails once, every later call throws that same error from linked.get() without
	 * retrying.
	 */
	private static boolean callCompareTwoNumbers(double numberL, String comparator, double numberR) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The third argument to site is the expected MethodType, which site checks against
				// the target of the returned call site.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compareTwoNumbers", compareTwoNumbersType(), "pega_rules_expressionevaluators", "compareTwoNumbers--(double,String,double)"), null);
			} catch (LinkageError err) {
				linked = Linkage.keep(0, null, err);
			}
		}
		try {
			// invokeExact needs exactly the (double,String,double)boolean shape; the boolean cast
			// and the double parameters supply it, and site has already checked the target has
			// this type.
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(numberL, comparator, numberR);
		} catch (Throwable th) {
			// Rethrows whatever the target threw, checked or not, without wrapping; pass never
			// returns, and the throw keyword only lets the method end without a return statement.
			throw Linkage.pass(th);
		}
	}

	/**
	 * Looks up the static linkFunction once and keeps the handle in cell 1. A reflective failure
	 * is turned into a LinkageError and cached, so both callers rethrow it from get() on every
	 * later attempt.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(1, null, Linkage.failure(ex));
			} catch (LinkageError err) {
				linked = Linkage.keep(1, null, err);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType linkFunctionType() {
		// Must match the declared signature of linkFunction, otherwise findStatic fails with
		// NoSuchMethodException.
		Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType compareTwoNumbersType() {
		Class<?>[] parameters = new Class<?>[] {double.class, String.class, double.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	/**
	 * Same lazy linking as callCompareTwoNumbers, but using cell 2 and three String parameters;
	 * the trimmed texts go to the target unparsed.
	 */
	private static boolean callCompareTwoDateTimes(String dateTimeL, String comparator, String dateTimeR) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "compareTwoDateTimes", compareTwoDateTimesType(), "pega_rules_expressionevaluators", "compareTwoDateTimes--(String,String,String)"), null);
			} catch (LinkageError err) {
				linked = Linkage.keep(2, null, err);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(dateTimeL, comparator, dateTimeR);
		} catch (Throwable th) {
			throw Linkage.pass(th);
		}
	}

	private static MethodType compareTwoDateTimesType() {
		Class<?>[] parameters = new Class<?>[] {String.class, String.class, String.class};
		return MethodType.methodType(boolean.class, parameters);
	}

    /**
     * Holds a linked value or the error raised while linking it.
     */
    private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value=value;
			this.error=error;
		}
		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet writes only into an empty cell, so when threads race the first stored
			// Linkage wins and the others return it instead of their own.
			cells.compareAndSet(cell, null, new Linkage(value,error));
			return cells.get(cell);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2].
		 * Errors pass through unchanged. Anything else, including the ClassCastException and
		 * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError, a
		 * LinkageError, which the callers then cache.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error ex) {
				throw ex;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters, the first a Lookup. It then runs the
		 * bootstrap and passes the result through an identity handle for the class in
		 * arguments[2], which converts the result to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error ex) {
				throw ex;
			} catch (Throwable th) {
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * Turns a reflective failure into the matching LinkageError. For example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
		 * exception; a LinkageError already present as the cause is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError)ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		/**
		 * Casts to an inferred unchecked type, so any Throwable, even a checked one, leaves
		 * without being declared; the RuntimeException return type is never produced.
		 */
		@SuppressWarnings("unchecked")
		    static <T extends Throwable>RuntimeException pass(Throwable ex) throws T {
			throw (T)ex;
		}
		static {
			// Three cells, all empty at first: 0 for compareTwoNumbers, 1 for the bootstrap
			// handle, 2 for compareTwoDateTimes.
			cells=new AtomicReferenceArray<>(3);
		}
	}
}
