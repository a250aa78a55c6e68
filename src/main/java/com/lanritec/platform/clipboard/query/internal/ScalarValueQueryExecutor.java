/*
 * Evaluates a scalar value query on a clipboard page and feeds the result and a type code to a
 * ValueProcessor. It first tries the page's redux Page view with a compiled query function. It
 * falls back to the legacy ClipboardPage path when there is no redux page, when missing properties
 * must be reported, or when the redux attempt throws a RuntimeException. The legacy path uses
 * either a compiled function or a property reference resolved through the reference provider,
 * dispatched by the PublicAPI's type. Both compiled functions are built lazily from the operations
 * on first use.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.List;
import java.util.Map;

public class ScalarValueQueryExecutor<R> extends AbstractQueryExecutor {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final LogHelper oLog = new LogHelper(ScalarValueQueryExecutor.class);

  /**
   * Null until first needed; compiled from the operations' redux handles with the parameter count
   * as spread arity.
   */
  private QueryBiFunction<Page, Object[], Scalar<?>> reduxFunction;
  private QueryBiFunction<ClipboardPage, Object[], TypeValuePair> legacyFunction;

  protected ScalarValueQueryExecutor(final List<Operation> operations, final List<Object> parameters) {
    // Both flags are false and the reference pool is null.
    this(operations, parameters, false, false,  null);
  }

  public ScalarValueQueryExecutor(
      final List<Operation> operations,
      final List<Object> parameters,
      final boolean allowMissingPropertyException,
      final  boolean ifPresent,
      final PropertyReferencePool.StaticI referencePool) {
    super(operations, parameters, referencePool,  allowMissingPropertyException, ifPresent,"Scalar value");
    // The two flags are mutually exclusive; the check runs after the superclass has already stored
    // them.
    if (allowMissingPropertyException && ifPresent){
      throw new IllegalStateException("Flags for MissingPropertyException and ifPresent are both set to true");
    }
  }


  private QueryBiFunction<Page, Object[], Scalar<?>> getReduxFunction() {
    if(reduxFunction == null) {
      reduxFunction = QueryFunctionGenerator.getQueryFunction(getOperations(), Operation::getReduxMethodHandle, getParameters().length);
    }
    return reduxFunction;
  }

  private QueryBiFunction<ClipboardPage, Object[], TypeValuePair> getLegacyFunction() {
    if (null == legacyFunction) {
      // Only the legacy chain is swapped for its if-present operations; the redux function always
      // uses the operations as given.
      List<Operation> ops = ifPresent()?ifPresentOperation(getOperations()):getOperations();

      legacyFunction = QueryFunctionGenerator.getQueryFunction(ops, Operation::getLegacyMethodHandle, getParameters().length);
    }
    return legacyFunction;
  }

  public <P> R execute(ClipboardPage page, char propertyInfo, ValueProcessor<P,R> converter, PublicAPI publicAPI, Object... params) throws Throwable {
    Page basePage = (Page) ((ClipboardPageAPI)page).getReduxPage();
    try {
      // Redux is skipped when missing properties must be reported. A RuntimeException from it is
      // logged at debug level and falls through to legacy, while checked throwables propagate.
      if (basePage != null && !allowMissingPropertyException())
        return  invokeRedux(basePage, propertyInfo, converter, params);
    } catch (RuntimeException ex) {
      if (oLog.isDebugEnabled()) {
        oLog.debug(getErrorMessage(page, params), ex);
      }
     }
    return invokeLegacy(page, propertyInfo, converter, publicAPI, params);
  }


  private  <P> R  invokeRedux(final Page page, final char definedType,final ValueProcessor<P,R> converter, Object... params) throws Throwable {

     // A single 's' step reads directly by the first parameter; otherwise the compiled chain runs
     // with the merged parameters.
     Scalar<?> val =  isAtomicScalarOperation()? page.getScalar(getAtomicReference()): getReduxFunction().apply(page, getParameters(params));
  // The scalar class may return null and use the default constructor.
  //In that case the type information is unavailable.
    P value  = val != null ? (P)val.getValue():null;
    return converter.apply(value, getDefinedType(definedType, (ScalarInternal) val));
  }

  private char getDefinedType(final char definedType, final ScalarInternal<?> val) {
    char newDefinedType = definedType;
    // Only the 'T' code is resolved. For example, with 'T' and dictionary info of type 'D', 'D' is
    // returned; without dictionary info, 'T' stays.
    if(newDefinedType == 'T' && val != null) {
      ImmutablePropertyInfo info = (ImmutablePropertyInfo)val.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
      if(info != null) {
        newDefinedType = info.getType(); // get type from Property

      }
    }
    return newDefinedType;
  }

  // Invoke legacy implementation of getValueInType.
  private  <P> R invokeLegacy(final ClipboardPage page, final char definedType, final ValueProcessor<P,R> converter, PublicAPI publicAPI, Object... params) throws Throwable {
    // If there is no missing property exception, default would be returned
    // Therefore, won't fetch the property reference
    if (!allowMissingPropertyException() && isAtomicOperation()) {
      return evalWithQueryFunction(page, definedType, converter, params);
    }
    // The reference-based route is used for blob-based pages, virtual pages, or when a missing
    // property must be reported; every other case runs the compiled function.
    if (isBlobBasedPage(page) || ((ClipboardPageAPI)page).isVirtualPage() || allowMissingPropertyException(publicAPI)) {
      Map.Entry<String, PropertyReference.I> propertyReference =
          getReferenceProvider().getPropertyReference(params);

      if (((ClipboardPageAPI)page).isVirtualPage()) {
        return evalReferenceWithLegacyPageAPI(page, definedType, converter, propertyReference.getKey(), propertyReference.getValue());
      } else {
        // IExecutable gets the target type mapped to a default-value kind, PegaAPI gets the raw
        // target code, and any other API falls back to the page's getValueInType.
        if (publicAPI instanceof IExecutable) {
          return (R) ((IExecutable) publicAPI).getAnyValueInTypeViaPropRef(propertyReference.getKey(), page, false, ifPresent(), allowMissingPropertyException(),
              getDefaultType(converter.getTargetType()), propertyReference.getValue());
        } else if (publicAPI instanceof PegaAPI) {
          return (R) ((PegaAPI) publicAPI).getNativeTypeViaPropRef(propertyReference.getKey(), page, false, ifPresent(), allowMissingPropertyException(), converter.getTargetType(), propertyReference.getValue());
        } else{
          return evalReferenceWithLegacyPageAPI(page, definedType, converter, propertyReference.getKey(), propertyReference.getValue());
        }
      }

    } else {
      return evalWithQueryFunction(page, definedType, converter, params);
    }

  }

  private <P> R evalWithQueryFunction(ClipboardPage page, char definedType, ValueProcessor<P,R> converter, Object... params) throws Throwable {
    // An atomic chain reads the single reference directly instead of building the legacy function.
    final TypeValuePair value =  isAtomicOperation() ?executeAtomic(page) :  getLegacyFunction().apply(page, getParameters(params));
    // For target 'T', a non-null result is returned as its raw string without calling the
    // converter.
    if (null!=value && converter.getTargetType()=='T'){
      return (R) value.getValue();
    }
    String val = value != null ? value.getValue() : null;
    return converter.apply((P)val,getDefinedType(definedType,value));
  }

  private char getDefinedType(final char definedType, final TypeValuePair val) {

    char newDefinedType = definedType;
    if(newDefinedType == 'T' && val != null ) {
      // Here 'T' is resolved from the pair's own type rather than from dictionary data.
      newDefinedType = val.getType();
    }
    return newDefinedType;
  }

  private  <P> R
  evalReferenceWithLegacyPageAPI(ClipboardPage page, char definedType, ValueProcessor<P,R> converter, String reference, PropertyReference.I propertyReference) {

    // The result may be a ClipboardProperty, which is unwrapped with its own type, or a plain
    // value, which keeps the caller's type code.
    Object value = ((ClipboardPageAPI) page).getValueInType(reference, false, propertyReference, converter.getTargetType(), false);
    if(value instanceof ClipboardProperty){
      final ClipboardProperty property = (ClipboardProperty)value;
      // Java-object properties pass the object itself; all others pass their string value.
      if(property.isJavaObject()){
        return converter.apply((P)property.getObjectValue(), property.getType());
      }
      return converter.apply((P)property.getStringValue(), property.getType());
    } else {
      return converter.apply((P)value,definedType);
    }
  }
  /**
   * Whether a missing property is reported: always when the flag is set, otherwise
   * only for non-atomic-scalar queries while the PegaAPI is backward chaining.
   */
  private boolean allowMissingPropertyException(PublicAPI publicAPI) {
    if(allowMissingPropertyException()) {
      return true;
    } else {
      if(!isAtomicScalarOperation()){
        return publicAPI instanceof PegaAPI && ((PegaAPI) publicAPI).isBackwardChaining();
      }
      return false;
    }
  }

  // Maps the target type char to the default value type
  private ClipboardObject.DefaultValueForType getDefaultType(final char type) {
    // For example, 'N' maps to INTEGER, while 'T' or any other unlisted code maps to STRING.
    switch (type) {
      case 'D':
        return ClipboardObject.DefaultValueForType.DATE;
      case 'E':
        return ClipboardObject.DefaultValueForType.DOUBLE;
      case 'N':
        return ClipboardObject.DefaultValueForType.INTEGER;
      case 'R':
        return ClipboardObject.DefaultValueForType.BIGDECIMAL;
      case 'S':
        return ClipboardObject.DefaultValueForType.BOOLEAN;
      default:
        return ClipboardObject.DefaultValueForType.STRING;
    }
  }
  /// Special case for a simple atomic operation.
  private TypeValuePair executeAtomic(final ClipboardPage page) {
    // The true and false flags are passed to getString on the ClipboardPageAPI view, and the value
    // is paired with the page and reference.
    String ref = getAtomicReference();
    return new TypeValuePair(page, ref,((ClipboardPageAPI) page).getString(true,ref,false));
  }

  private String getAtomicReference(){
    // Requires at least one parameter; in an atomic query it is the property name.
    return (String) getParameters()[0];
  }

  private boolean  isAtomicScalarOperation(){
    // Only an atomic first step with code 's' qualifies, so atomic group reads ('g') take the
    // general paths.
    return isAtomicOperation() && getOperations().get(0).type()=='s';
  }

}
