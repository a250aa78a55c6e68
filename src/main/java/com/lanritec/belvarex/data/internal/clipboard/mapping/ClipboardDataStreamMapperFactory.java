package com.lanritec.belvarex.data.internal.clipboard.mapping;

import com.lanritec.belvarex.data.internal.clipboard.mapping.json.ClipboardJSONMapper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;

/**
 * Constructs and returns an implementation of the {@link ClipboardDataStreamMapper} required for the input {@link DataFormat}.
 */
public class ClipboardDataStreamMapperFactory
{
  /**
   * Registers the module version as a side effect of loading the class.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Returns the {@link ClipboardDataStreamMapper} implementation associated with the input {@link DataFormat}.
   * 
   * @param format  must be a supported {@link DataFormat}; currently only <code>JSON</code> is supported
   * @return        handle to a Clipboard Page to target Data Format (Mapper)
   */
  public static ClipboardDataStreamMapper createClipboardDataStreamMapper( DataFormat format )
  {
    // A null format causes a NullPointerException from the switch before the default branch is
    // reached.
    switch (format)
    {
      case JSON:
        return (new ClipboardJSONMapper());
      default:
        throw new IllegalArgumentException("Unsupported data format specified: " + format);
    }
  }
}
