package com.lanritec.jcraft.jzlib;

import java.io.IOException;

/**
 * This exception is thrown for gzip errors.
 */
public class GZIPException extends IOException{
  private static final long serialVersionUID = -6716347913454781761L;
  /**
   * As an IOException, gzip failures pass through ordinary stream error handling.
   */
  public GZIPException(){
    super();
  }
  public GZIPException(String s){
    super(s);
  }
}
