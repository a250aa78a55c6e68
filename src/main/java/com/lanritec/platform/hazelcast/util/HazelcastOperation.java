package com.lanritec.platform.hazelcast.util;

import com.hazelcast.client.HazelcastClientNotActiveException;
import com.hazelcast.core.OperationTimeoutException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * Utility methods to perform Hazelcast operations.
 */
public class HazelcastOperation
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public final static LogHelper PegaCLUSTER = new LogHelper("DistributedDiagnostics");	
	
  private HazelcastOperation()
  {
  }

  /**
   * Perform the operation.
   * @param operation the operation to perform.
   */
  public static void perform(final Runnable operation)
  {
    // The Runnable is adapted to a Callable returning null so both forms share the same failure
    // handling.
    perform(() ->
    {
      operation.run();
      return null;
    });
  }

  /**
   * Perform the operation, wrapping any failure in a {@link PRRuntimeException}.
   * @param operation {@link java.util.concurrent.Callable} the operation to perform.
   * @return the result of the operation.
   */
  public static <V> V perform(final Callable<V> operation)
  {
    try
    {
    	return operation.call();
    }
    catch(OperationTimeoutException te)
    {
			PegaCLUSTER.error(te);

			String message = generateOperationTimeoutExceptionMessage(te);
      // Only the readable message is passed on; the original exception is logged but not chained
      // as the cause.
      throw new PRRuntimeException(message);
    }
    catch(TimeoutException te)
    {
			PegaCLUSTER.error(te);
      throw new PRRuntimeException(te);
    } 
    catch(HazelcastClientNotActiveException ex)
    {
      PegaCLUSTER.error(ex);
      
      throw new PRRuntimeException("hazelcast client is not active");
    }
    catch(Exception e)
    {
    	// Checked and runtime failures alike come out as PRRuntimeException, so callers handle a
    	// single exception type.
    	throw new PRRuntimeException(e);
    }
  }

  /**
   * Generate the message for operation timeout exception.
   * @param te the timeout exception.
   * @return the message
   */
	public static String generateOperationTimeoutExceptionMessage(OperationTimeoutException te)
	{
		String message = te.getMessage();
		int index = message.indexOf("endpoint");
		if (index >= 0)
		{
			String endpoint = message.substring(index);
			// Assumes a '[' and then a ',' follow "endpoint"; if either is absent, substring
			// throws StringIndexOutOfBoundsException.
			endpoint = endpoint.substring(endpoint.indexOf('['));
			endpoint = endpoint.substring(0, endpoint.indexOf(','));

			String address = String.format("(IP: %s)", endpoint);
			return String.format("Node %s is not responding. Check the logs on %s for more information", address, endpoint);
		}
		else
		{
			// Messages without an endpoint are passed on unchanged.
			return te.getMessage();
		}
	}
}
