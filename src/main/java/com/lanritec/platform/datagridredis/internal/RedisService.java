/*
 * Checks at registration that the Redis server answers PING and closes the Jedis pool at shutdown.
 * It also gives the data grid's Redis maps their connection, key prefix and byte conversions. Each
 * call borrows one pooled connection for a single command function and hands it back afterwards.
 * Keys become UTF-8 bytes and values are Java-serialized.
 */
package com.lanritec.platform.datagridredis.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.DataGridRegistrar;
import org.apache.commons.lang3.SerializationUtils;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import java.io.Serializable;
import java.util.function.Function;

/**
 * Registrar of the Redis data grid: checks that the Redis server answers when the grid is
 * registered and closes the connection pool when it is shut down. Also runs the Redis commands of
 * the grid's caches, maps and counters, one pooled connection per command.
 */
public class RedisService implements DataGridRegistrar
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Prefix of every key the data grid writes, so it keeps apart from other data of the server. */
  static final String KEY_PREFIX = "datagrid:";

  private final JedisPool pool;

  @Inject
  public RedisService(JedisPool pool)
  {
    this.pool = pool;
  }

  @Override
  public boolean registerService()
  {
    try
    {
      String pong = call(Jedis::ping);
      log.infoForced("Redis datagrid registered, server answered " + pong);
      // Registration succeeds only when the reply is PONG; any runtime failure of the ping gives
      // false.
      return "PONG".equalsIgnoreCase(pong);
    }
    catch (RuntimeException e)
    {
      log.error("Redis datagrid could not reach the Redis server", e);
      return false;
    }
  }

  @Override
  public void shutdownService()
  {
    pool.close();
  }

  <T> T call(Function<Jedis, T> command)
  {
    // Try-with-resources hands the connection back to the pool even when the command throws, so
    // the function must not keep it.
    try (Jedis jedis = pool.getResource())
    {
      return command.apply(jedis);
    }
  }

  static byte[] bytes(String s)
  {
    return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  static byte[] serialize(Object value)
  {
    // Null stays null; a value that is not Serializable fails the cast with ClassCastException.
    return value == null ? null : SerializationUtils.serialize((Serializable) value);
  }

  @SuppressWarnings("unchecked")
  static <T> T deserialize(byte[] data)
  {
    return data == null ? null : (T) SerializationUtils.deserialize(data);
  }
}
