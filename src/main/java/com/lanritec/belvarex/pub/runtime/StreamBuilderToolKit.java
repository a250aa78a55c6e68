package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * The interface that stream rules receive as {@code tools} while they render: everything of
 * {@link PublicAPI}, plus the current output stream (append text, formatted text, properties,
 * URLs and nested streams), the active property and target of the stream, the saved values
 * ({@code $SAVE}), the parameters of the top-level stream, and the input/editable modes.
 *
 * The engine implements it in session.internal.mgmt.StreamBuilderTools; the private extension
 * is priv.runtime.PegaStreamAPI.
 */
public interface StreamBuilderToolKit extends PublicAPI
{
  // ----- the current stream -----

  /**
   * Return the content of the stream built so far and end it (not valid between
   * pushStreamBody and popStreamBody).
   */
  String getCurrentStream();

  /** Append a string to the current stream as it is; no HTML is removed or added. */
  void appendString(String s);

  /**
   * Append a string to the current stream, formatted per a StreamBuilder.FMT_... code.
   */
  void appendFormatted(String s, byte type);

  /**
   * Append a string to the current stream through the cross-scripting filter, so that text
   * taken from the clipboard or the request cannot inject markup or script.
   */
  void appendCSF(String s);

  /** Append the value of the named parameter to the current stream, cross-scripting filtered. */
  void appendParamCSF(String name);

  /** Append a URL component to the current stream. */
  void appendURL(String url);

  /**
   * Append a property to the current stream.
   *
   * @param p the property
   * @param streamSpec the name of the stream (control) that renders it, or null for its value
   * @param wantInput true to render it as an input field
   */
  void appendProperty(ClipboardProperty p, String streamSpec, boolean wantInput);

  /** Fetch the stream rule that the keys identify, run it and append its output. */
  void appendStream(StringMap keys);

  /**
   * Fetch the stream rule that the keys identify, run it with the given parameters and append
   * its output.
   */
  void appendStream(StringMap keys, ParameterPage params);

  /**
   * Start a new nested stream body: later appends go to the returned buffer until
   * popStreamBody.
   */
  StringBuilder pushStreamBody();

  /** End the nested stream body begun by the last pushStreamBody and return to the outer one. */
  void popStreamBody();

  // ----- active property and target -----

  /**
   * Make the property the active one ({@code $this}).
   *
   * @return the active property before the replacement
   */
  ClipboardProperty putActive(ClipboardProperty p);

  /** Return the active property, or null if there is none. */
  ClipboardProperty getActive();

  /** Return the name of the active property, usually its HTML field name. */
  String getActiveName();

  /** Return the value of the active property. */
  String getActiveValue();

  /** Save the target of the stream: a ClipboardProperty, a ClipboardPage, a name, or null. */
  void putTarget(Object target);

  /** Return the name of the saved target. */
  String getTargetName();

  /** Return the value of the saved target. */
  String getTargetValue();

  // ----- saved values and parameters -----

  /**
   * Save a name/value pair for later use in the stream ({@code $SAVE(name)}); a null value
   * removes the name.
   */
  void putSaveValue(String name, String value);

  /** Return the value saved under the name, or the empty string if none was saved. */
  String getSaveValue(String name);

  /** Return the value of the named parameter, cross-scripting filtered. */
  String getParamValueCSF(String name);

  /**
   * Return the value of the named parameter of the top-level stream (the one that started the
   * rendering), not of the nested stream now running.
   */
  String getRootParamValue(String name);

  // ----- modes -----

  /** Does this stream allow input fields? */
  boolean hasInputEnabled();

  /** Allow (true) or disallow (false) input fields in this stream. */
  void setInput(boolean allowInput);

  /** Disallow input fields in this stream. */
  void disableInput();

  /** Does this stream render its properties as editable? */
  boolean hasEditableEnabled();

  /** Render the properties of this stream as editable (true) or not (false). */
  void setEditable(boolean editable);

  /** Is the stream in "input" mode (true) rather than "display" mode (false)? */
  boolean useModeInput();

  /** Should the names of the streams be shown in the output (Show-Me of streams)? */
  boolean includeShowMe();

  /**
   * Return the opposite of a flag value as the stream shows it: Y/N, 0/1 and true/false are
   * swapped, an empty value gives "*", anything else a single space.
   */
  String getOpposite(String value);

  /** The buffer the stream is being written to now (the innermost pushed stream body). */
  StringBuilder getCurrentStreamBuffer();
}
