/*
 * Guice module that binds the data-grid service interfaces to their Redis implementations as
 * singletons. It also provides one shared JedisPool built from four environment settings, read
 * from the Configuration given to the constructor. The settings are read when Guice first creates
 * the pool, not when the module is constructed.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.DataGridRegistrar;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import com.lanritec.platform.datagridredis.internal.RedisAtomicCounterProvider;
import com.lanritec.platform.datagridredis.internal.RedisCacheBuilderFactory;
import com.lanritec.platform.datagridredis.internal.RedisDistributedMapProvider;
import com.lanritec.platform.datagridredis.internal.RedisService;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Protocol;

/**
 * Redis data-grid bindings: the same four backend keys as the standalone and Hazelcast branches of
 * DataGridModule, served by a Redis server reached through one connection pool.
 */
public class DataGridRedisModule extends AbstractModule
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The second argument of each setting is its fallback value: localhost, the Jedis default port,
   * an empty password and the Jedis default database.
   */
  static final EnvironmentSetting<String> REDIS_HOST = EnvironmentSettings.env("datagrid/redis/host", "localhost",
      EnvironmentSettings.describe("Host of the Redis server of the datagrid"));

  static final EnvironmentSetting<Integer> REDIS_PORT = EnvironmentSettings.env("datagrid/redis/port", Protocol.DEFAULT_PORT,
      EnvironmentSettings.describe("Port of the Redis server of the datagrid"));

  static final EnvironmentSetting<String> REDIS_PASSWORD = EnvironmentSettings.env("datagrid/redis/password", "",
      EnvironmentSettings.describe("Password of the Redis server of the datagrid, empty for none"));

  static final EnvironmentSetting<Integer> REDIS_DATABASE = EnvironmentSettings.env("datagrid/redis/database", Protocol.DEFAULT_DATABASE,
      EnvironmentSettings.describe("Redis database number of the datagrid"));

  private final Configuration envConfiguration;

  public DataGridRedisModule(Configuration envConfiguration)
  {
    this.envConfiguration = envConfiguration;
  }

  @Override
  protected void configure()
  {
    // RedisService gets its own singleton binding first, so that DataGridRegistrar, linked to it
    // on the next line, resolves to that same instance rather than to a second one.
    bind(RedisService.class).in(Singleton.class);
    bind(DataGridRegistrar.class).to(RedisService.class);
    // Each provider binding is scoped on its own, so every interface gets one instance per
    // injector.
    bind(DistributedCacheBuilderFactoryInternal.class).to(RedisCacheBuilderFactory.class).in(Singleton.class);
    bind(DistributedMapProvider.class).to(RedisDistributedMapProvider.class).in(Singleton.class);
    bind(DistributedAtomicCounterProvider.class).to(RedisAtomicCounterProvider.class).in(Singleton.class);
  }

  @Provides
  @Singleton
  JedisPool provideJedisPool()
  {
    // An empty password is turned into null below, which Jedis takes as no authentication; any
    // non-empty value is sent as given.
    String password = envConfiguration.get(REDIS_PASSWORD);
    // Uses a default GenericObjectPoolConfig for pool sizing and the Jedis default timeout; host,
    // port and database come straight from the settings.
    return new JedisPool(new GenericObjectPoolConfig<>(), envConfiguration.get(REDIS_HOST), envConfiguration.get(REDIS_PORT),
        Protocol.DEFAULT_TIMEOUT, password.isEmpty() ? null : password, envConfiguration.get(REDIS_DATABASE));
  }
}
