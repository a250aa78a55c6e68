package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Base class for query executors, holding the operations and parameters of a query.
 */
public class AbstractQueryExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String FAILED_QUERY_MESSAGE_FORMAT = "Encountered an error while executing a %s query for %s, %s, " +
                                "on page '%s' of type '%s' using %d parameter(s) (%s).";

  /**
   * The positions of the dynamic parameters in the parameters array.
   */
  private final int[] dynamicParameterIndices;

  /**
   * The parameters source for the resulting resolver.
   */
  private final Object[] parameters;

  /**
   * The operations executed by the resulting resolver.
   */
  private final List<Operation> operations;

  private final PropertyReferenceProvider referenceProvider;

  /**
   * Symbol to indicate dynamic parameter on argument list.
   */
  public static final Object parametrizedArgumentIndicator = null;

  private final String queryType;

  private final boolean ifPresent;

  private final boolean allowMissingPropertyException;

  /**
   * Constructor that creates the representation of the query expression in a resolvable form.
   * @param anOperations A list of operations describing how to retrieve the elements
   * @param params A list of of parameters, including the clipboard page
   * @param referencePool A reference pool containing the reference of the elements to look up
   * @param aAllowMissingPropertyException allow missing property exception handing
   * @param aIfPresent use ifPresent method calling during querying
   * @param aQueryType A description of the type of query
   */
  protected AbstractQueryExecutor(List<Operation> anOperations, List<Object> params, PropertyReferencePool.StaticI referencePool,
                               boolean aAllowMissingPropertyException, boolean aIfPresent, String aQueryType) {

    // Copies the list once into an array; any later change to the caller's list does not reach the
    // query.
    parameters = params.toArray();
    // A position is dynamic only when it holds exactly the null marker, so any null given as a
    // static parameter is also treated as dynamic. toArray on the range keeps ascending order even
    // though the stream is parallel.
    dynamicParameterIndices = IntStream.range(0, parameters.length)
            .parallel()
            .filter(i -> parametrizedArgumentIndicator == parameters[i])
            .toArray();
    operations = anOperations;
    queryType = aQueryType;
    ifPresent = aIfPresent;
    allowMissingPropertyException = aAllowMissingPropertyException;
    // Built last because it needs the parameters and dynamic indices assigned above.
    referenceProvider = PropertyReferenceProvider.create(referencePool, anOperations,
      getParameters(), getDynamicIndices());
  }

  /**
   * Return the parameters as defined by the query parser; may include dynamic parameters, marked by an array position with a <code>null</code>.
   * @param dynamicParams The dynamic parameters as provided by the caller
   * @return The parameters array with the substituted parameter array
   */
  protected final Object[] getParameters(Object[] dynamicParams) {
    // With no dynamic slots the shared array is returned as is, so callers must not modify it.
    Object[] arguments = parameters;
    if (dynamicParameterIndices.length > 0) {
      // A fresh copy for each call keeps the shared template untouched when concurrent executions
      // fill in different dynamic values.
      arguments = new Object[parameters.length];
      System.arraycopy(parameters, 0, arguments, 0, parameters.length);

      QueryFunctionGenerator.setDynamicParameters(arguments, dynamicParams, dynamicParameterIndices);
    }
    return arguments;
  }

  /**
   * Return the parameters as defined by the query parser; may include dynamic parameters, marked by an array position with <code>null</code>.
   * @return The parameters array as provided at construction
   */
  protected final Object[] getParameters() {
    return parameters;
  }

  /**
   * Provide the operations to be used to execute the query.
   * @return The list of operations as provided at construction
   */
  protected final List<Operation> getOperations() {
    return operations;
  }

  /**
   * Return the indices that relate to the dynamic parameters in the argument sequence.
   * @return The indices at which dynamic parameters were discovered
   */
  protected final int[] getDynamicIndices() {
    return dynamicParameterIndices;
  }

  /**
   * Return an error message for the given parameters that describes the exception.
   * @param aPage The page that the query is applied to
   * @param params The dynamic parameters supplied to execute the query.
   * @return The error message used by all Query implementations
   */
  public final String getErrorMessage(ClipboardPage aPage, Object... params){
    // Names only the last operation, and throws if the operation list is empty. The count and list
    // printed are the dynamic parameters, not the full argument array.
    return String.format(FAILED_QUERY_MESSAGE_FORMAT,
            queryType,
            operations.get(operations.size() - 1).toString(),
            getReference(params),
            aPage.getName(),
            aPage.getClassName(),
            params.length, Arrays.toString(params));
  }

  /**
   * Whether the reference is a pure, fast, thread safe reference.
   * @return True if the reference is a fast property reference
   */
  protected final boolean isAtomicOperation() {
    return getReferenceProvider().isAtomicReference();
  }

  /**
   * Return the String reference to the property being queried
   * @param params Parameters for the specific reference type (e.g. pageGroup name, list index, etc)
   * @return The reference that identifies all nested values this query will resolve.
   */
  public final String getReference(Object... params) {
    return referenceProvider.getReference(params);
  }

  /**
   * Return the PropertyReferenceProvider
   * @return the reference provider created at construction
   */
  protected final PropertyReferenceProvider getReferenceProvider() {
    return referenceProvider;
  }

  /**
   * Can an exception be thrown when a missing property is encountered.
   * @return true if an exception should be thrown
   */
  protected final boolean allowMissingPropertyException() {
    return allowMissingPropertyException;
  }

  /**
   * Determines whether the supplied page is blob based or not.
   *
   * @param aPage
   *          that can be indexed and would be a blob-based page
   * @return true if the page is blob based
   */
  protected final boolean isBlobBasedPage(ClipboardPage aPage) {
    // The cast throws ClassCastException if the page does not implement ClipboardPageAPI.
    ClipboardPageAPI myPage = (ClipboardPageAPI) aPage;
    StorageStream stream = myPage.getPropertyStream();
    // A null stream or one with one or fewer entries counts as not blob based.
    return stream != null && stream.size() > 1;
  }

  /**
   * Whether or not to use getIfPresent call calling the terminal methods;
   * @return true if getIfPresent calls should be used
   */
  protected final boolean ifPresent(){
    return ifPresent;
  }
  /**
   * If the caller requested an IfPresent terminal method, we will want to wrap
   * each nonterminal operation and execute them as getIfPresent calls.
   * @param ops list of operations to return IfPresent calls
   * @return list of ifPresent operations
   */
  protected List<Operation> ifPresentOperation(List<Operation> ops) {
    // Returns a new list of if-present variants; the operations held by this executor are
    // unchanged.
    return ops.stream().map(op -> op.getIfPresentOp()).collect(Collectors.toList());

  }
}
