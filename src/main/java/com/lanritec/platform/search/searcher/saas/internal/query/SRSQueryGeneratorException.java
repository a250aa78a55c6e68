/*
 * Unchecked exception signalling that an SRS query could not be generated.
 */
package com.lanritec.platform.search.searcher.saas.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SRSQueryGeneratorException extends RuntimeException {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The cause comes first here, unlike the message-first RuntimeException constructor.
   */
  public SRSQueryGeneratorException(Throwable e, String message){
    super(message, e);
  }

  public  SRSQueryGeneratorException(String msg){
    super(msg);
  }
}
