/*
 * Base for checks that judge one attribute value: MetricUtils looks a check up by the attribute's
 * healthCheckName, passes it the raw value, and writes isHealthy and, when unhealthy, getMessage
 * into the row. Results come only from the static factories, since the constructor is private.
 */
package com.lanritec.dsm.dnode.metric;

/**
 * A named check that judges the value of a metric as healthy or not.
 */
public abstract class MetricHealthCheck
{
   private final String name;

   protected MetricHealthCheck(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Judges the given metric value.
    */
   public abstract Result check(Object value);

   /**
    * Outcome of a check: healthy, or unhealthy with a message and possibly the error behind it.
    */
   public static final class Result
   {
      /**
       * One shared healthy result, so healthy() allocates nothing and every healthy result has a
       * null message and error.
       */
      private static final Result HEALTHY = new Result(true, null, null);

      private final boolean healthy;
      private final String message;
      private final Throwable error;

      private Result(boolean healthy, String message, Throwable error)
      {
         this.healthy = healthy;
         this.message = message;
         this.error = error;
      }

      public static Result healthy()
      {
         return HEALTHY;
      }

      public static Result unhealthy(String message)
      {
         return new Result(false, message, null);
      }

      public static Result unhealthy(String message, Throwable error)
      {
         return new Result(false, message, error);
      }

      public boolean isHealthy()
      {
         return healthy;
      }

      public String getMessage()
      {
         return message;
      }

      public Throwable getError()
      {
         return error;
      }

      @Override
      public String toString()
      {
         // An unhealthy result made with a null message prints as "unhealthy: null".
         return healthy ? "healthy" : "unhealthy: " + message;
      }
   }
}
