/*
 * Answers configuration lookups by asking an ordered array of sources, with an in-memory source
 * always placed first so values put at runtime win over every other source. Typed lookups
 * normalize the key, take the first non-null raw string, and let the setting turn it (null when no
 * source has it) into its value. bind builds an object through its single public constructor,
 * turning each parameter's @Env annotation into a setting and reading it through the same lookup.
 * getAll merges whole source maps so that higher-priority entries overwrite lower ones.
 */
package com.lanritec.platform.environment.configuration.internal;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.ConfigObjectBindingException;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.DynamicConfigObject;
import com.lanritec.platform.environment.configuration.Env;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.environment.configuration.InvalidEnvironmentSettingValueException;
import com.lanritec.platform.environment.configuration.LegacyConfiguration;
import com.lanritec.platform.environment.configuration.SourceType;
import com.lanritec.platform.environment.configuration.internal.sources.ConfigFileConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.ConfigurationSource;
import com.lanritec.platform.environment.configuration.internal.sources.InMemoryConfigurationSource;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Immediate 'flattened' form of the currently supported configuration sources.
 */
public class ConfigurationImpl implements Configuration, LegacyConfiguration
{
	private final static String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Shared metadata for the ad hoc settings built by get(name, type, defaultValue).
	 */
	private final static EnvironmentSetting.Metadata ANONYMOUS = EnvironmentSettings.describe("anonymous setting");

	/** configuration sources */
	private final ConfigurationSource[] sources;

	@Inject
	ConfigurationImpl(NodeClassification nodeClassification)
	{
		// Delegates with the default sources derived from the node classification; the in-memory
		// source is added by the other constructor.
		this(new DefaultConfigurationSource(nodeClassification).getDefaultSources());
	}

	/**
	 * Initializes the localized configuration.
	 *
	 * Note: Configuration ordering is important; smaller indices have higher priority than greater indices.
	 *
	 * @param sources configuration sources for this custom hybrid configuration.
	 */
	ConfigurationImpl(ConfigurationSource... sources)
	{
		// A null array is rejected, but an empty one is allowed and leaves only the in-memory
		// source.
		Preconditions.checkArgument(sources != null, "Must specify a single source");

		// One extra slot holds the in-memory source at index 0, e.g. given [file, db] the array
		// becomes [memory, file, db].
		this.sources = new ConfigurationSource[sources.length + 1];
		this.sources[0] = new InMemoryConfigurationSource();

		for (int i = 0; i < sources.length; i++)
		{
			this.sources[i + 1] = sources[i];
		}
	}

	@Override
	public <T> T get(EnvironmentSetting<T> setting)
	{
		// normalizeName lowercases, trims and strips one leading and one trailing '/', so
		// "/Database/Foo/" becomes "database/foo"; it returns null when nothing remains.
		String normalizedKey = ConfigurationUtils.normalizeName(setting.getKey());
		String value = read(normalizedKey);

		return setting.process(value);
	}

	@Override
	/**
	 * requirements:
	 * #1: only one public ctor allowed
	 * #2: all ctor parameters must be decorated with the @Env annotation
	 */
	public <C> C bind(Class<C> configType) throws ConfigObjectBindingException
	{
		// getConstructors returns only public constructors.
		Constructor<C>[] ctors = (Constructor<C>[]) configType.getConstructors();
		// Zero or several public constructors throw IllegalArgumentException, which is not wrapped
		// in ConfigObjectBindingException.
		Preconditions.checkArgument(ctors.length == 1, "Must have a single public constructor");
		Annotation[][] paramAnnotations = ctors[0].getParameterAnnotations();
		Class<?>[] paramTypes = ctors[0].getParameterTypes();
		Object[] paramValues = new Object[paramTypes.length];

		try
		{
			for (int i = 0; i < paramValues.length; i++)
			{
				// A parameter without @Env throws IllegalArgumentException, which escapes the
				// catch below.
				Env envAnnotation = requireEnvAnnotation(paramAnnotations[i]);
				paramValues[i] = get(envAnnotationToSetting(envAnnotation, paramTypes[i]));
			}

			C obj =  ctors[0].newInstance(paramValues);
			// Dynamic config objects receive this configuration only after construction.
			if (obj instanceof DynamicConfigObject)
			{
				((DynamicConfigObject) obj).inject(this);
			}
				
			return obj;
		}
		catch (ReflectiveOperationException | InvalidEnvironmentSettingValueException e)
		{
			throw new ConfigObjectBindingException(configType, e);
		}
	}

	private Env requireEnvAnnotation(Annotation[] annotationsForThisParam)
	{
		Env envAnnotation = null;
		for (Annotation annotation : annotationsForThisParam)
		{
			if (annotation instanceof Env)
			{
				envAnnotation = (Env) annotation;
				break;
			}
		}
		if (envAnnotation == null)
		{
			throw new IllegalArgumentException("All constructor parameters must be decorated with @Env");
		}
		return envAnnotation;
	}

	private <T> EnvironmentSetting<T> envAnnotationToSetting(Env annotation, Class<T> type)
	throws ReflectiveOperationException
	{
		// The UseDefaultReader marker selects the default reader for the parameter type; any other
		// reader class is instantiated through its no-argument constructor.
		Function<String, T> reader = annotation.reader().equals(Env.UseDefaultReader.class) ?
				EnvironmentSettings.lookupDefaultReaderFor(type) :
				(Function<String, T>) annotation.reader().newInstance();
		// The annotation's default string is parsed with the same reader, so a default the reader
		// cannot parse fails here.
		return EnvironmentSettings.env(annotation.name(),
				reader.apply(annotation.defaultValue()), reader,
				EnvironmentSettings.describe(annotation.description()),
				transforms(annotation.transforms(), type));
	}

	private <T> Function<T, T>[] transforms(Class<? extends Function>[] transformTypes, Class<T> type)
	throws ReflectiveOperationException
	{
		// Transform instances are created fresh on each bind call, in the order the annotation
		// lists them.
		Function<T, T>[] transforms = new Function[transformTypes.length];
		for (int i = 0; i < transformTypes.length; i++)
		{
			transforms[i] = transformTypes[i].newInstance();
		}
		return transforms;
	}

	@Override
	public <T> T get(String name, Class<T> type, T defaultValue)
	{
		EnvironmentSetting<T> setting = EnvironmentSettings.env(
			name,
			defaultValue,
			EnvironmentSettings.lookupDefaultReaderFor(type),
			ANONYMOUS);

		return get(setting);
	}

	@Override
	public DataSource getResource(String name)
	{
		// normalizeKey only lowercases and strips a leading '/'; it neither trims nor strips a
		// trailing '/', unlike the key used by get.
		String normalizedKey = ConfigurationUtils.normalizeKey(name);
		// The in-memory resource is preferred; if it is null, the file source's data source
		// configuration is consulted. The casts rely on the MEMORY and FILE sources having these
		// classes.
		DataSource ds = ((InMemoryConfigurationSource) get(SourceType.MEMORY)).readResource(normalizedKey);
		return ds != null ? ds : (DataSource) ((ConfigFileConfigurationSource) get(SourceType.FILE)).getDataSourceConfiguration().get(normalizedKey);
	}

	@Override
	public Map<String, String> getAll(SourceType... sourceTypes)
	{
		// With exactly one type, that source's map is returned as the source gives it, without
		// merging or wrapping.
		if (sourceTypes != null && sourceTypes.length == 1)
		{
			return get(sourceTypes[0]).readAll();
		}

		Map<String, String> entries = new HashMap<String, String>();
		// A null or empty argument means every source, in array order (highest priority first).
		SourceType[] sTypes = (sourceTypes != null && sourceTypes.length > 0) ? sourceTypes : getAllSourceTypes();

		// add settings from all sources (from lowest priority to highest priority)
		for (int i = sTypes.length - 1; i >= 0; i--)
		{
			// Iterating backwards lets higher-priority maps overwrite, e.g. memory a=1 and file
			// a=2 yields a=1.
			entries.putAll(get(sTypes[i]).readAll());
		}

		return Collections.unmodifiableMap(entries);
	}

	@Override
	public void put(String name, String value)
	{
		((InMemoryConfigurationSource) get(SourceType.MEMORY)).put(name, value);
	}

	@Override
	public void putResource(String name, DataSource dataSource)
	{
		((InMemoryConfigurationSource) get(SourceType.MEMORY)).putResource(name, dataSource);
	}

	@Override
	public String getConfigurationFile()
	{
		return ((ConfigFileConfigurationSource) get(SourceType.FILE)).getConfigurationFile();
	}

	/**
	 * Retrieves value based on provided key; the first non-null source value is used.
	 *
	 * @param key unique identifier for the setting.
	 * @return String value for the specified key; null if specified key is not found.
	 */
	private String read(String key)
	{
		// Index 0 is the in-memory source, so runtime puts are checked first.
		for (int i = 0; i < sources.length; i++)
		{
			String value = sources[i].read(key);

			if (value != null)
			{
				return value;
			}
		}

		return null;
	}

	private ConfigurationSource get(SourceType sourceType)
	{
		// The first source of the type wins, so a later duplicate of the same type is never
		// returned.
		for (ConfigurationSource s : sources)
		{
			if (s.getSourceType() == sourceType)
			{
				return s;
			}
		}

		// A type with no matching source fails here, including the MEMORY and FILE lookups above.
		throw new IllegalArgumentException("Invalid source type specified: " + sourceType);
	}

	private SourceType[] getAllSourceTypes()
	{
		List<SourceType> sourceTypes = new ArrayList<SourceType>();

		for (ConfigurationSource s : sources)
		{
			sourceTypes.add(s.getSourceType());
		}

		// The result keeps array order, which getAll relies on to apply priority.
		return sourceTypes.toArray(new SourceType[sourceTypes.size()]);
	}
}
