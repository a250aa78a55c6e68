package com.lanritec.belvarex.pub.runtime;

/**
 * The interface that every generated stream rule (HTML, XML, section, harness, fragment,
 * flow action) implements: the engine fetches the generated class for a stream's keys,
 * borrows an instance bound to the current StreamBuilderToolKit and calls {@link #execute()},
 * which appends the rendered text to the tool kit's current stream.
 *
 * It also holds the format codes that generated code passes to
 * {@link StreamBuilderToolKit#appendFormatted(String, byte)} and the values of the
 * {@code pzInput} stream key.
 */
public interface StreamBuilder extends GeneratedJava
{
  /** Format code: append the text unchanged (nothing escaped). */
  static final byte FMT_LITERAL = 0;

  /** Format code: escape less-than, ampersand, greater-than and double quote. */
  static final byte FMT_NORMAL = 1;

  /** Format code: as FMT_NORMAL, and line breaks and &lt;BR&gt; tags become spaces. */
  static final byte FMT_STREAM = 2;

  /** Format code: as FMT_NORMAL, and line breaks become &lt;BR/&gt;. */
  static final byte FMT_BLOCK = 3;

  /** Format code: as FMT_NORMAL, and &lt;BR&gt; tags become line breaks. */
  static final byte FMT_TEXT = 4;

  /** Value of the {@code pzInput} key that asks for a stream with its input fields disabled. */
  static final String sNoInput = "NoInput";

  /** Value of the {@code pzInput} key that asks for a stream with its input fields enabled. */
  static final String sInputEnabled = "InputEnabled";

  /**
   * Render the stream: append its content to the current stream of the tool kit the
   * instance was bound to.
   */
  void execute();
}
