/*
 * Rewrites each brace placeholder of a stream name pattern in one left-to-right regex pass,
 * filling the values from the environment configuration.
 */
package com.lanritec.platform.stream;

import com.lanritec.platform.environment.configuration.Configuration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

/**
 * Turns a stream name pattern such as "pega-{stream.name}" into the "prefix%ssuffix" form the
 * stream provider reads: {stream.name} becomes %s, any other {a.b} placeholder is read from the
 * environment setting a/b (and kept as written when that setting is not set).
 */
class StreamNamePatternConverter
{
  private static final String STREAM_NAME_PLACEHOLDER = "stream.name";
  /**
   * Matches one brace pair with no braces inside, so "{a{b}}" yields only "{b}" as a placeholder.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

  private final Configuration envConfiguration;

  StreamNamePatternConverter(Configuration envConfiguration)
  {
    this.envConfiguration = envConfiguration;
  }

  String getStreamName(String pattern)
  {
    Matcher m = PLACEHOLDER.matcher(pattern);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String key = m.group(1);
      String replacement;
      if (STREAM_NAME_PLACEHOLDER.equals(key))
      {
        replacement = "%s";
      }
      else
      {
        // Dots in the key become slashes, e.g. "{cluster.id}" reads the setting "cluster/id" with
        // a null default.
        String value = envConfiguration.get(env(key.replace('.', '/'), (String)null, describe("Stream name pattern value " + key)));
        // An unset setting leaves the whole match, braces included, in the output.
        replacement = value != null ? value : m.group();
      }
      // quoteReplacement makes "$" and "\" in a value literal instead of group references.
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    // Copies the text after the last placeholder; a pattern without placeholders comes back
    // unchanged.
    m.appendTail(sb);
    return sb.toString();
  }
}
