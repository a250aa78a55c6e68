/*
 * Reads admin-level values from KafkaSettings: the broker list under "broker.url", the replication
 * factor and the partition count. The partition count is parsed once in the constructor and held
 * as an Optional. The replication factor and broker list are read again from the settings on each
 * call.
 */
package com.lanritec.fnx.stream.spi.impl.kafka;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.StreamServiceException;
import com.lanritec.fnx.stream.spi.impl.config.KafkaSettings;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaAdminSettings 
{
	private static final Logger LOGGER =  LoggerFactory.getLogger(KafkaAdminSettings.class);
	
	private final KafkaSettings settings;
	private final Optional<Integer> numberOfPartitions;
	
	public KafkaAdminSettings(KafkaSettings settings) 
	{	
		this.settings = settings;
		this.numberOfPartitions = getNumberOfPartitions(settings);
	}
	
	short getReplicationFactor() 
	{
		Optional<String> rfProperty = settings.get("replication.factor");
		if(rfProperty.isPresent())
		{
			// Short.parseShort throws NumberFormatException for a non-numeric or out-of-range
			// value; unlike num.partitions, that error is not caught here.
			return Short.parseShort(rfProperty.get());
		}
		// With no "replication.factor" set, the factor equals the number of comma-separated
		// brokers; for example "a:9092,b:9092,c:9092" gives 3. A missing or blank broker url
		// throws from getBootstrapServers instead.
		return (short)getBootstrapServers().split(",").length;
	}
	
	Optional<Integer> getNumPartitionCount() 
	{
		return numberOfPartitions;
	}
	
	private static Optional<Integer> getNumberOfPartitions(KafkaSettings settings) 
	{
		Optional<String> partitions = settings.get("num.partitions");
		if(partitions.isPresent())
		{
			try
			{
			  int numPartitions = Integer.parseInt(partitions.get());
			  return Optional.of(numPartitions);
			}
			catch (NumberFormatException e) 
			{
				// An unparsable value is logged and treated as unset, so callers fall back to
				// their own default.
				LOGGER.error("Invalid number of partitions value '{}'.", partitions.get());
			}
		}
		return Optional.empty();
	}
	
	String getBootstrapServers() 
	{
		Optional<String> bootstrapServers = settings.get("broker.url");
		if(bootstrapServers.isPresent() && !StringUtils.isBlank(bootstrapServers.get()))
		{
			return bootstrapServers.get();
		}
		throw new StreamServiceException(ExceptionType.UNDEFINED_STREAM_PROVIDER_END_POINT);
	}
	
}
