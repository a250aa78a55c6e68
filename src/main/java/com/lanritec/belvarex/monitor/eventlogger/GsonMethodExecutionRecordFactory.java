/*
 * Records method executions caught at AspectJ join points and writes them as pretty-printed JSON
 * trace trees with Gson. create builds one Record per join point, turning its arguments into JSON
 * at once; callers then add child records, a return value or an error, and serialize writes the
 * whole tree. A single shared Gson instance combines custom serializers for records, throwables,
 * MapSerializer, FUASupport and DependentRuleInfo with a fallback factory. That fallback replaces
 * field-by-field reflective output with a short summary of class name, version and toString.
 */
package com.lanritec.belvarex.monitor.eventlogger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.runtime.FUASupport;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.lang.reflect.SourceLocation;

/**
 * A simple implementation of the {@link MethodExecutionRecordFactory} that uses Gson for serialization.
 */
@SuppressWarnings({"unchecked", "ThrowableResultOfMethodCallIgnored"})
public class GsonMethodExecutionRecordFactory implements MethodExecutionRecordFactory {

  private static final String VERSION = ModuleVersion.register("$Id: GsonMethodExecutionRecordFactory.java 37188 2012-10-19 21:16:53Z developer@corp.example $");

  /**
   * Logger
   */
  static final LogHelper oLog = new LogHelper(GsonMethodExecutionRecordFactory.class);

  /**
   * Get the static variable "VERSION" from the given class
   *
   * @param aClass the target class
   * @return the class version, or null if not defined
   */
  static final String getPegaVersionString(Class aClass) {
    try {
      // getField finds only public fields, including inherited ones and interface constants, so a
      // class implementing MapSerializer without its own VERSION resolves to the interface's
      // value. A non-public field throws and ends in the catch.
      Field versionField = aClass.getField("VERSION");
      if (versionField != null && Modifier.isStatic(versionField.getModifiers())) {
        // get(null) is valid only because the field is static; a value that is not a String throws
        // ClassCastException, which is also caught and gives null.
        return (String) versionField.get(null);
      }
      return null;
    } catch (Exception e) {
      // Any lookup failure yields null and is logged only when debug output is enabled.
      if (oLog.isDebugEnabled()) {
        oLog.debug("Could not access VERSION field", e);
      }
      return null;
    }
  }

  /**
   * Serializer for MapSerializer objects
   */
  static final JsonSerializer<MapSerializer> oMapSerializer = new JsonSerializer<MapSerializer>() {
    @Override
    public JsonElement serialize(MapSerializer src, Type typeOfSrc, JsonSerializationContext context) {
      // The TreeMap keeps keys sorted, so the JSON object lists entries alphabetically, e.g.
      // "class" before "version", with the object's own entries mixed in by name.
      final SortedMap<String, Object> output = new TreeMap<>();

      // Add the class name
      final Class<? extends MapSerializer> clazz = src.getClass();
      output.put("class", clazz.getName());

      // Add version info (if available)
      final String version = getPegaVersionString(clazz);
      if (version != null) {
        output.put("version", version);
      }

      // Serialize the verbose object via MapSerializer
      src.toMap(output);
      // toMap runs before the try, so exceptions from the object's own callback propagate; only a
      // failure in context.serialize is logged and turned into a null result.
      try {
        // Serializer to JSON as a simple map
        return context.serialize(output);
      } catch (Exception e) {
        oLog.error("Error serializing " + src, e);
        return null;
      }
    }
  };

  /**
   * Serializer for Record objects
   */
  static final JsonSerializer<Record> oRecordSerializer = new JsonSerializer<Record>() {
    @Override
    public JsonElement serialize(Record src, Type typeOfSrc, JsonSerializationContext context) {
      // This Method serves both the annotation lookup and the declaring class written as the
      // location's file.
      final Method method = src.mSignature.getMethod();

      final JsonObject result = new JsonObject();

      final String description = getDescirptionFromLogAnnotation(method);

      if (description != null) {
        result.add("description", new JsonPrimitive(description));
      }

      // identifies this type
      result.add("type", new JsonPrimitive("method"));

      // short method signature
      result.add("methodName", new JsonPrimitive(src.mSignature.toShortString()));

      // time at which the method was called
      result.add("timestamp", context.serialize(src.mStartTime));

      // file and line for this method
      JsonObject location = new JsonObject();
      // "file" holds the declaring class name, not a file path, while the line comes from the join
      // point's source location.
      location.add("file", new JsonPrimitive(method.getDeclaringClass().getName()));
      location.add("line", new JsonPrimitive(src.mLocation.getLine()));
      result.add("srcLocation", location);

      // Arguments
      if (src.mArguments != null) {
        // Arguments, return value and error were turned into JsonElements when they were recorded,
        // so they are added as they are rather than serialized again.
        result.add("arguments", src.mArguments);
      }

      // All other logic called
      if (src.mChildren != null) {
        // Serializing the children through the context sends each child Record back into this
        // serializer, which builds the nested call tree recursively.
        result.add("logic", context.serialize(src.mChildren));
      }

      // Return value
      if (src.mReturn != null) {
        result.add("return", src.mReturn);
      }

      // Error
      if (src.mError != null) {
        result.add("error", src.mError);
      }

      return result;
    }

    private String getDescirptionFromLogAnnotation(Method aMethod) {
      LogMethodExecution lmeAnnotation = aMethod.getAnnotation(LogMethodExecution.class);
      String description = null;
      if(lmeAnnotation != null){
        description = lmeAnnotation.desc();
      }

      // An empty desc counts as no annotation, so no "description" key is written.
      if (description != null && description.length() > 0) {
        return description;
      }
      return null;
    }
  };

  /**
   * Serializer for Throwable objects
   */
  static final JsonSerializer<Throwable> oThrowableSerializer = new JsonSerializer<Throwable>() {
    @Override
    public JsonElement serialize(Throwable src, Type typeOfSrc, JsonSerializationContext context) {
      final JsonObject result = new JsonObject();

      // Class is the only parameter guaranteed to not be null
      result.add("class", new JsonPrimitive(src.getClass().getName()));

      final String message = src.getMessage();
      if (message != null) {
        result.add("message", new JsonPrimitive(message));
      }

      final StackTraceElement[] st = src.getStackTrace();
      // A throwable with an empty stack trace gets no "stackTrace" key at all.
      if (st.length > 0) {
        JsonArray stackTrace = new JsonArray();

        for (StackTraceElement e : st) {
          // Null frames are skipped, so the array can be shorter than the raw trace.
          if (e != null) {
            final JsonObject location = new JsonObject();

            final String className = e.getClassName();
            if (className != null) {
              location.add("file", new JsonPrimitive(className));
            }

            final String methodName = e.getMethodName();
            if (methodName != null) {
              location.add("method", new JsonPrimitive(methodName));
            }

            final int lineNumber = e.getLineNumber();
            // Line numbers of zero or below, which the JDK uses for unknown or native frames, are
            // left out of the frame object.
            if (lineNumber > 0) {
              location.add("line", new JsonPrimitive(lineNumber));
            }

            stackTrace.add(location);
          }
        }

        result.add("stackTrace", stackTrace);
      }

      return result;
    }
  };


  /**
   * Serializer for {@link FUASupport} objects
   */
  static final JsonSerializer<FUASupport> oFUASupportSerializer = new JsonSerializer<FUASupport>() {
    @Override
    public JsonElement serialize(FUASupport src, Type typeOfSrc, JsonSerializationContext context) {
      final JsonObject result = new JsonObject();

      result.add("aspect", new JsonPrimitive(src.getAspect()));

      result.add("class", new JsonPrimitive(src.getClass().getName()));

      final String appliesTo = src.getDefinitionAppliesToClass();
      // appliesTo is left out when it is null, empty or the literal text "null".
      if (appliesTo != null && appliesTo.length() > 0 && (!"null".equals(appliesTo))) {
        result.add("appliesTo", new JsonPrimitive(appliesTo));
      }

      result.add("hasPersonal", new JsonPrimitive(src.hasPersonal()));

      result.add("isTransient", new JsonPrimitive(src.isTransient()));

      // The dependent rule infos go back through the context, so each element is written by the
      // DependentRuleInfo serializer.
      result.add("dependentRuleInfos", context.serialize(src.getDependentRuleInfos()));

      return result;
    }
  };

  /**
   * Serializer for {@link DependentRuleInfo} objects
   */
  static final JsonSerializer<DependentRuleInfo> oDepRuleInfoSerializer = new JsonSerializer<DependentRuleInfo>() {
    @Override
    public JsonElement serialize(DependentRuleInfo src, Type typeOfSrc, JsonSerializationContext context) {
      JsonObject result = new JsonObject();

      String appliesToClass = src.getAppliesToClass();
      // ruleName, insId, pageReliability, ruleType and the three flags are always written, while
      // the string fields after them appear only when non-empty.
      result.add("ruleName", new JsonPrimitive(src.getRuleName()));
      if (appliesToClass != null && appliesToClass.length() > 0) {
        result.add("appliesTo", new JsonPrimitive(appliesToClass));
      }

      String explicitInlineAssemblyTimeClass = src.getExplicitInlineAssemblyTimeClass();
      if (explicitInlineAssemblyTimeClass != null && explicitInlineAssemblyTimeClass.length() != 0) {
        result.add("explicitInlineAssemblyTimeClass", new JsonPrimitive(explicitInlineAssemblyTimeClass));
      }

      result.add("insId", new JsonPrimitive(src.getInsId()));

      String insKey = src.getInsKey();
      if (insKey != null && insKey.length() != 0) {
        result.add("insKey", new JsonPrimitive(insKey));
      }

      String modelIndex = src.getModelIndex();
      if (modelIndex != null && modelIndex.length() != 0) {
        result.add("modelIndex", new JsonPrimitive(modelIndex));
      }

      result.add("pageReliability", new JsonPrimitive(src.getPageReliability()));

      String ruleSetName = src.getRulesetName();
      if (ruleSetName != null && ruleSetName.length() != 0) {
        result.add("ruleSetName", new JsonPrimitive(ruleSetName));
      }

      String rulesetVersion = src.getRulesetVersion();
      if (rulesetVersion != null && rulesetVersion.length() != 0) {
        result.add("ruleSetVersion", new JsonPrimitive(rulesetVersion));
      }

      result.add("ruleType", new JsonPrimitive(src.getRuleType()));

      result.add("excludeFromAA", new JsonPrimitive(src.isExcludeFromAA()));

      result.add("explicitInlineClassFlag", new JsonPrimitive(src.isExplicitInlineClassFlag()));

      result.add("explicitMetadataReliable", new JsonPrimitive(src.isExplictMetadataIsReliable()));

      return result;
    }
  };


  // Fallback writer for types with no other usable adapter: it emits an object of class, version
  // (when found) and toString, instead of walking fields. Reading is refused, so these traces can
  // only be written.
  static final TypeAdapter oDefaultObjectAdapter = new TypeAdapter<Object>() {
    public Object read(JsonReader reader) throws IOException {
      throw new UnsupportedOperationException("cannot deserialize traces");
    }

    public void write(JsonWriter out, Object value) throws IOException {
      if (value == null) {
        out.nullValue();
        return;
      }

      // TypeAdapters.STRING writes each value as a JSON string.
      final TypeAdapter<String> strAdapter = TypeAdapters.STRING;

      out.beginObject();

      // add class name
      final Class clazz = value.getClass();
      out.name("class");
      strAdapter.write(out, clazz.getName());

      // add version info (if available)
      final String version = getPegaVersionString(clazz);
      if (version != null) {
        out.name("version");
        strAdapter.write(out, version);
      }

      // add toString
      final String string = value.toString();
      if (string != null) {
        out.name("string");
        strAdapter.write(out, string);
      }

      out.endObject();
    }
  };

  // For each type, this asks Gson for the adapter it would use after this factory. A
  // non-reflective result, such as the built-in adapters for strings or collections or the
  // registered serializers, is used as it is; a reflective adapter, or none at all, is replaced by
  // the summary adapter.
  static final TypeAdapterFactory oDefaultObjectFactory = new TypeAdapterFactory() {
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      TypeAdapter<T> configuredAdapter = null;
      try {
        // Any failure while building the delegate, even an Error, is swallowed and leads to the
        // summary adapter.
        configuredAdapter = gson.getDelegateAdapter(this, type);
      } catch (Throwable t) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Could not create adapter for " + type, t);
        }
      }
      if (configuredAdapter != null && !(configuredAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        return configuredAdapter;
      } else {
        return oDefaultObjectAdapter;
      }
    }
  };

  // Mutable node of the trace tree. Start time, signature, location and arguments are fixed at
  // construction; children, return value and error stay null until set, and null ones are left out
  // of the JSON.
  private static class Record implements MethodExecutionRecord {
    final Date mStartTime;
    final MethodSignature mSignature;
    final SourceLocation mLocation;
    final JsonArray mArguments;
    List<Record> mChildren;
    JsonElement mReturn;
    JsonElement mError;

    Record(JoinPoint aJoinPoint) {
      mStartTime = new Date();
      // The cast needs a method-signature join point; any other kind fails here with
      // ClassCastException.
      mSignature = (MethodSignature) aJoinPoint.getStaticPart().getSignature();
      mLocation = aJoinPoint.getSourceLocation();

      final Object[] rawArgs = aJoinPoint.getArgs();
      // With no arguments, mArguments stays null and no "arguments" key is written. Each argument
      // is converted at once, and one that fails becomes an empty object so that positions still
      // line up, e.g. three arguments with the second failing give [a, {}, c].
      if (rawArgs.length > 0) {
        mArguments = new JsonArray();
        for (int i = 0; i < rawArgs.length; i++) {
          try {
            mArguments.add(gson.toJsonTree(rawArgs[i]));
          } catch (Exception e) {
            oLog.error("Could not serialize argument: " + rawArgs[i], e);
            mArguments.add(new JsonObject());
          }
        }
      } else {
        mArguments = null;
      }
    }

    @Override
    public void addLogic(MethodExecutionRecord aChild) {
      if (mChildren == null) {
        mChildren = new ArrayList<>();
      }

      // The cast requires the child to have been made by this factory.
      mChildren.add((Record) aChild);
    }

    @Override
    public void setError(Throwable t) {
      try {
        // If conversion fails, the failure is only logged and mError keeps its previous value.
        mError = gson.toJsonTree(t);
      } catch (Exception e) {
        oLog.error("Could not serialize error value: " + t, e);
      }
    }

    @Override
    public void setReturn(Object o) {
      try {
        // Gson turns a null return into JsonNull, which is not Java null, so it is still written
        // as "return": null. A failed conversion is logged and keeps the previous value.
        mReturn = gson.toJsonTree(o);
      } catch (Exception e) {
        oLog.error("Could not serialize return value " + o, e);
      }
    }

    @Override
    public void serialize(Appendable aOutputStream) throws Exception {
      // Writing this record also writes its whole subtree, as pretty-printed JSON without HTML
      // escaping.
      gson.toJson(this, aOutputStream);
    }
  }

  /**
   * The shared Gson processor, configured with the serializers above.
   */
  protected static final Gson gson = new GsonBuilder()

          // fallback serializer
          .registerTypeAdapterFactory(oDefaultObjectFactory)
          // specific serializers
          .registerTypeHierarchyAdapter(MapSerializer.class, oMapSerializer)
          .registerTypeHierarchyAdapter(Record.class, oRecordSerializer)
          .registerTypeHierarchyAdapter(Throwable.class, oThrowableSerializer)
          .registerTypeHierarchyAdapter(FUASupport.class, oFUASupportSerializer)
          .registerTypeHierarchyAdapter(DependentRuleInfo.class, oDepRuleInfoSerializer)

          .disableHtmlEscaping()

          .setPrettyPrinting()
          .create();

  // Each call gives a new, unlinked record; callers join records into a tree through addLogic.
  public MethodExecutionRecord create(JoinPoint aJoinPoint) {
    return new Record(aJoinPoint);
  }
}
