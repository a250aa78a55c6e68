package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * These methods provide a way to execute code with checked exceptions
 * inside the streams API. 
 * <p>
 * We provide ThrowingFunction, ThrowingPredicate, ThrowingSupplier
 * and ThrowingConsumer to replace Function, Predicate, Supplier
 * and Consumer for user code to implement. User code can then throw
 * anticipated checked exceptions.
 * <p>
 * To execute code that requires handling checked exceptions outside
 * a lambda expression provide that code to a method below that takes 
 * a ThrowingSupplier or Runnable, which will execute it and rethrow
 * any exception anticipated but not properly handled. For example:
 * <pre>
 *   String aString = null;
 *   try 
 *   {
 *     // execute code that might throw IOException
 *     aString = returnResultUnwrappingException(() -&gt; IOUtils.toString(inputStream), IOException.class);
 *   } 
 *   catch (IOException iOException)
 *   {
 *     // we didn't handle IOExceptions and we'll need a different way to process them
 *   }
 * </pre>
 * <p>
 * For using this class in a stream change your use of the {@link Function}, {@link Predicate},
 * {@link Supplier} and {@link Consumer} interfaces to their respective Throwing counterparts
 * when you find methods that take functions you need to throw exceptions in. To use methods
 * with the {@link BiConsumer} interface call {@link #wrapBiConsumerException(ThrowingBiConsumer, Class)}
 * to get a regular BiConsumer than allows throwing anticipated checked exceptions.
 * <p> 
 * For example, to compute a total length of files that may throw
 * an {@link IOException} duing the computation we might do:
 * <pre>
 *  // we're going to generate a long and might get an IOException
 *  long total = returnResultUnwrappingException(() -&gt; {
 *    return namesOfFiles // fetch a stream of names of files
 *    // for each one of those files find the length with Files.size(Path) via getFileLength
 *    .map(CheckedExceptionInStreamHelper.wrapFunctionException(this::getFileLength, IOException.class)) 
 *    // sum up the length of the files
 *    .reduce(0, Long::sum);
 *  }, IOException.class);
 * </pre>
 * This class does not support unchecked exceptions, it throws them as usual.
 */
public class CheckedExceptionInStreamHelper
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private CheckedExceptionInStreamHelper()
	{
		// prevent instantiation
	}
	
	/**
	 * Rethrow any {@link Exception} of type exKlazz thrown by codeThrowingWrappedException
	 * or return the result of codeThrowingWrappedException if no exception is thrown the
	 * return the value of the run method.
	 * 
	 * @param <T> the return type of the code and our return type
	 * @param <X> the exception type we'll unwrap and rethrow
	 * 
	 * @param codeThrowingWrappedException the Supplier that returns the result of the value
	 * @param exKlazz the class of exception we're going to want to throw
	 * 
	 * @throws X whatever exception is thrown from our supplier, if it's
	 *   of type provided by exKlazz it will be rethrown, otherwise an 
	 *   {@link IllegalStateException} will be thrown indicating our limitations.
	 * @return the result of the supplier, if no exception is thrown
	 */
	public static <T,X extends Exception>
	T returnResultUnwrappingException(ThrowingSupplier<T, X> codeThrowingWrappedException, Class<X> exKlazz)
	throws X
	{
		try
		{
			// Only WrappedException is caught here; checked exceptions arrive that way only
			// through the wrap* adapters in this class.
			return codeThrowingWrappedException.get();
		} 
		catch (WrappedException e)
		{
			// The unwrapped exception is rethrown as the declared checked type X, so callers can
			// catch it with an ordinary catch clause.
			throw unwrapException(exKlazz, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <X extends Exception> X
	unwrapException(Class<X> exKlazz, WrappedException e)
	{
		// The type recorded when wrapping must be X or a subtype of X. A narrower exKlazz here
		// than at wrap time makes the check fail and throws an IllegalStateException instead.
		if(!exKlazz.isAssignableFrom(e.getExceptionClass()))
		{
			throw getWrongTypeException(e, exKlazz, e.getExceptionClass());
		}

		// This cast cannot fail after the check, because the cause was already an instance of the
		// recorded class when it was wrapped.
		return (X) e.getException();
	}

	/**
	 * Rethrow any {@link Exception} of type exKlazz thrown by codeThrowingWrappedException
	 * or do nothing if codeThrowingWrappedException completes without exception.
	 * 
	 * @param <X> the exception type we'll unwrap and rethrow
	 * 
	 * @param codeThrowingWrappedException the Runnable that runs code that might throw 
	 * @param exKlazz the class of exception we're going to want to throw
	 * 
	 * @throws X whatever exception is thrown from our supplier, if it's
	 *   of type provided by exKlazz it will be rethrown, otherwise an 
	 *   {@link IllegalStateException} will be thrown indicating our limitations.
	 */
	public static <X extends Exception> void
	runCodeUnwrappingException(Runnable codeThrowingWrappedException, Class<X> exKlazz)
	throws X
	{
		try 
		{
			codeThrowingWrappedException.run();

		} catch (WrappedException e)
		{
			throw unwrapException(exKlazz, e);
		} 
	}
	
	@FunctionalInterface
	public interface ThrowingSupplier<T, X extends Exception>
	{

		T get() throws X;
		
	}

	@FunctionalInterface
	public interface ThrowingFunction<T, R, X extends Exception>
		{
	
			R apply(T arg) throws X;
			
		}

	@FunctionalInterface
	public interface ThrowingConsumer<T, X extends Exception>
	{
		void accept(T arg) throws X; 
	}

	@FunctionalInterface
	public interface ThrowingPredicate<T, X extends Exception>
	{
		boolean test(T arg) throws X;
	}

	@FunctionalInterface
	public interface ThrowingBiConsumer<T, U, X extends Exception>
	{
		void accept(T arg1, U arg2) throws X;
	}
	
	/**
	 * Transform a ThrowingFunction {@code func} that throws exceptions of type exKlazz to a regular Function.
	 * <p>
	 * Use this method when you have a function that has to throw an exception for use in a stream map, reduce, etc..
	 * <p>
	 * Cast the function resulting from calling this method to the type of the receiving method,
	 * as when doing an assignment to Function, or as the compiler can't reliably infer it when
	 * give a direct call to a method expecting a function.
	 * 
	 * 
	 * @param <T> the type of argument of func
	 * @param <R> the type of result of func
	 * @param <X> the type of the exception thrown by func
	 * @param func the function that can throw the exception
	 * @param exKlazz the class of exception that may be thrown
	 * @throws IllegalStateException if an exception is thrown that is not an X or a RuntimeException. 
	 *                               An IllegalStateException will also be thrown if 'func' throws
	 *                               an exception with an unknown type.
	 * @return a function that will throw an X or RuntimeException instead of whatever exception
	 *         the supplied 'func' throws.
	 */
	public static <T, R, X extends Exception>
	Function<T,R> wrapFunctionException(ThrowingFunction<T, R, X> func, Class<X> exKlazz)
	{
		return arg -> {
			try
			{
				return func.apply(arg);
				
			} catch (Exception e)
			{
				 // wrapException throws by itself for runtime and unexpected exceptions, and
				 // returns the wrapper only for an X; the throw keyword just keeps the lambda
				 // compiling.
				 throw wrapException(e, exKlazz);
			} 
		};
	}

	/**
	 * Convert a Predicate that can throw exceptions of type exKlazz to a Predicate that can not throw those exceptions.
	 * <p>
	 * Use this method when you have a predicate that has to throw an exception for use in a stream filter, reduce, etc,.
	 * <p>
	 * Cast the function resulting from calling this method to the type of the receiving method,
	 * as when doing an assignment to Predicate, or as the compiler can't reliably infer it when
	 * give a direct call to a method expecting a Predicate.
	 * 
	 * @param <T> the type of the Predicate argument
	 * @param <X> the type of Exception we can thrown
	 * @param pred the Predicate that can throw the exception
	 * @param exKlazz the class of exception that may be thrown
	 * @throws IllegalStateException if an exception is thrown that is not an X or a RuntimeException. 
	 *                               An IllegalStateException will also be thrown if 'pred' throws
	 *                               an exception with an unknown type.
	 * @return a Predicate that when test is called will throw an X or RuntimeException instead of 
	 *         the exception or RuntimeException thrown by the test method of pred.
	 */
	public static <T, X extends Exception>
	Predicate<T> wrapPredicateException(ThrowingPredicate<T, X> pred, Class<X> exKlazz)
	{
		return arg -> {
			try
			{
				return pred.test(arg);
				
			} catch (Exception e)
			{
				 throw wrapException(e, exKlazz);
			} 
		};
	}
	
	/**
	 * Convert a Consumer that can throw exceptions of type exKlazz (or just runtime exceptions)
	 * to a Consumer that can not throw those exceptions.
	 * <p>
	 * Use this method when you have a consumer that has to throw an exception for use in a stream forEach, etc,.
	 * <p>
	 * Cast the function resulting from calling this method to the type of the receiving method,
	 * as when doing an assignment to Consumer, or as the compiler can't reliably infer it when
	 * give a direct call to a method expecting a Consumer.
	 * 
	 * @param <T> the type of the Consumer argument
	 * @param <X> the type of Exception we can thrown
	 * @param consumer the Consumer that can throw the exception
	 * @param exKlazz the class of exception that may be thrown
	 * @throws IllegalStateException if an exception is thrown that is not an X or a RuntimeException. 
	 *                               An IllegalStateException will also be thrown if 'consumer' throws
	 *                               an exception with an unknown type.
	 * @return a Consumer that when accept is called will throw an X or RuntimeException instead of 
	 *         the exception or RuntimeException thrown by the accept method of consumer.
	 */
	public static <T, X extends Exception>
	Consumer<T> wrapConsumerException(ThrowingConsumer<T, X> consumer, Class<X> exKlazz)
	{
		return arg ->
		{
			try
			{
				consumer.accept(arg);
			}
			catch (Exception e)
			{
				throw wrapException(e, exKlazz);
			}
		};
	}

	/**
	 * Convert a BiConsumer that can throw exceptions of type exKlazz (or just runtime exceptions)
	 * to a BiConsumer that can not throw those exceptions.
	 * <p>
	 * Use this method when you have a consumer that has to throw an exception for use in a stream forEach, etc,.
	 * <p>
	 * Cast the function resulting from calling this method to the type of the receiving method,
	 * as when doing an assignment to BiConsumer, or as the compiler can't reliably infer it when
	 * give a direct call to a method expecting a BiConsumer.
	 * 
	 * @param <T> the type of the first argument of every accept call of consumer
	 * @param <U> the type of the second argument of every accept call of consumer
	 * @param <X> the type of Exception we can thrown
	 * @param consumer the BiConsumer that can throw the exception
	 * @param exKlazz the class of exception that may be thrown
	 * @throws IllegalStateException if an exception is thrown that is not an X or a RuntimeException. 
	 *                               An IllegalStateException will also be thrown if 'consumer' throws
	 *                               an exception with an unknown type.
	 * @return a BiConsumer that when accept is called will throw an X or RuntimeException instead of 
	 *         the exception or RuntimeException thrown by the accept method of consumer.
	 */
	public static <T, U, X extends Exception> BiConsumer<T, U> wrapBiConsumerException(final ThrowingBiConsumer<T, U, X> consumer, final Class<X> exKlazz)
	{
		return (l, r) -> {
			try
			{
				consumer.accept(l, r);
			}
			catch (Exception ex)
			{
				throw wrapException(ex, exKlazz);
			}
		};
	}

	/**
	 * Runtime exceptions pass through unchanged, an X is wrapped to cross the lambda boundary, and
	 * any other checked exception becomes an IllegalStateException at once.
	 */
	private static <X extends Exception> WrappedException wrapException(Exception e, Class<X> exKlazz)
	{
		if(e instanceof RuntimeException)
		{
			// A WrappedException from a nested wrapped lambda is a RuntimeException, so it passes
			// out as is and keeps its original type record.
			throw (RuntimeException) e; 
		}
		else if(exKlazz.isInstance(e))
		{
			// The wrapper records exKlazz, the class the caller declared, not the runtime class of
			// e; unwrapping checks against this recorded class.
			return new WrappedException(e, exKlazz);
		}
		else
		{
			throw getWrongTypeException(e, exKlazz, e.getClass());
		}
	}

	private static <T, U> IllegalStateException getWrongTypeException(Exception cause, Class<T> expected, Class<U> actual)
	{
		return new IllegalStateException("Was expecting "
			+ expected.getName() + " to be thrown, but was actually " + actual.getName(), cause);
	}

	/**
	 * Contains a checked exception until we're ready to push it up
	 * past the consumer realm.
	 */
	private static class WrappedException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Raw Class holds the class declared when wrapping, which unwrapException compares against
		 * the class expected on the way out.
		 */
		private final Class exKlazz;

		public WrappedException(Exception e, Class exKlazz)
		{
			super(e);
			this.exKlazz = exKlazz;
		}

		public Exception getException()
		{
			// The cause is always the checked Exception passed to the constructor.
			return (Exception) getCause();
		}

		public Class getExceptionClass()
		{
			return exKlazz;
		}
	}
}
