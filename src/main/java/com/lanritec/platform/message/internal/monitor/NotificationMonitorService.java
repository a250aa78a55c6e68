/*
 * Collects notification metrics in memory for the local JVM and serves them through
 * NotificationMonitorAPI. Monitor events arrive on two buses: the bushe EventBus calls onEvent,
 * and AsyncMonitorEventBus calls the Guava @Subscribe method onAsyncEvent. Both hand each
 * PRTopicMonitorEvent to its MonitorEventType, whose perform calls back into a record, reset or
 * update method here. Those methods change node-wide AtomicLong counters, a message duration
 * tracker, and a tenant-to-topic map of TopicData entries that are created on first use and never
 * removed. The get methods only read this state, or ask SubscriptionManager and CoreMessage, and
 * build a new statistics object on each call.
 */
package com.lanritec.platform.message.internal.monitor;

import com.google.common.eventbus.Subscribe;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.ISubscription;
import com.lanritec.belvarex.session.external.serverpush.monitor.NotificationMonitorAPI;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRClusterNotificationStatistics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRNodeNotificaitonStatistics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRNodeNotificationPublishMetrics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRNodeNotificationPublishStatistics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRNodeNotificationQueueMetrics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRNodeNotificationQueueStatistics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRNodeNotificationReceiveMetrics;
import com.lanritec.belvarex.session.external.serverpush.monitor.PRTopicMetrics;
import com.lanritec.platform.message.CoreMessage;
import com.lanritec.platform.message.internal.broadcast.subscription.SubscriptionManager;
import com.lanritec.platform.message.internal.events.AsyncMonitorEventBus;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides the wrapper around notification metadata and its service for other components.
 *
 */
public class NotificationMonitorService implements NotificationMonitorAPI, EventSubscriber  {
	
	/**
	 * Registers this class's version string with ModuleVersion once, when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: NotificationMonitorService.java 207542 2016-08-10 09:29:41Z devuser $");
	
	static final LogHelper oLog = new LogHelper(NotificationMonitorService.class);
	
	private static final String TOPIC_DATA_FOUND = "Topic data found and metrics are : [%s] ";
	private static final String TOPIC_DATA_NOT_FOUND = "Topic data not found TenantId: [%s], TopicName: [%s]";

	/**
	 * Indicates the initial value for the counters.
	 */
	private static final long COUNTER_INITIAL_VALUE = 0L;
	
	/**
	 * Nanoseconds to milliseconds
	 */
	private static final double NANO_TO_MILLIS = 1000000;
	
	
	/**
	 * Provides the subscription manager for the clients.
	 */
	private SubscriptionManager mSubscriptionManager;

	/**
	 * Quick counters for the messages received by the notification module
	 */
	private AtomicLong mMessageOverFlowCounter;
	/**
	 * Received count minus overflow count is the divisor that turns the summed message age into
	 * the average age reported by getNodeNotificationQueueStatistics.
	 */
	private AtomicLong mMessageReceivedCounter;
	
	/**
	 * Tracks the age statistics of the received messages.
	 *
	 */
	private MessageDurationData mMsgDurationData = new MessageDurationData();
	
	/**
	 * Quick counters for the messages published and failure counts by the notification module
	 * This is the global counter for all the topics. Please refer to the per topic counter for 
	 * topic specific information.
	 */
	private AtomicLong mTopicPublishMessageCounter;
	/**
	 * Raised together with the per-topic fail count in recordTopicMessageFailure, so it equals the
	 * sum of all topics' failures on this node.
	 */
	private AtomicLong mTopicPublishFailedCounter;
	
	
	/**
	 * Collection data specific to a topic for the local JVM.
	 */
	private ConcurrentMap<String, ConcurrentMap<String, TopicData>> mTopicData;
	
	
	/**
	 * The formatter is static, so every instance and every TopicData shares it. Locale.ROOT makes
	 * the decimal separator a dot, which Double.parseDouble needs. Output such as ".5" for values
	 * below one still parses.
	 */
	static DecimalFormat mDecimalFormatter = new DecimalFormat(".####", DecimalFormatSymbols.getInstance(Locale.ROOT)); //Rounds of the value to 4 decimal places

	/**
	 * The counters start at zero and the topic map starts empty. The service then registers itself
	 * on both event buses, so events can reach it as soon as the constructor returns.
	 */
	public NotificationMonitorService(SubscriptionManager aSubscriptionManager) {
		mSubscriptionManager = aSubscriptionManager;
		mTopicData = new ConcurrentHashMap<String, ConcurrentMap<String,TopicData>>();
		mMessageOverFlowCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
		mTopicPublishFailedCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
		mTopicPublishMessageCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
		mMessageReceivedCounter = new AtomicLong(COUNTER_INITIAL_VALUE);
		EventBus.subscribe(PRTopicMonitorEvent.class, this);
		AsyncMonitorEventBus.getInstace().registerSubscriber(this);
	}

	/**
	 * @param aTenantId set as null for DEFAULT tenant
	 * @return original tenantId if not null else name of default shared tenant
	 */
	static String getTenantId(String aTenantId) {
		// Monitor events resolve a null tenant here before touching the topic map. Query methods
		// use the tenant id they are given as it is, so callers must pass the resolved name to
		// find default-tenant topics.
		return (aTenantId == null ? TenantIdentifier.oDefaultShared.getTenantName(): aTenantId);
	}
	
	/**
	 * Entry point for the bushe EventBus, which delivers only PRTopicMonitorEvent instances
	 * because of the class subscription in the constructor.
	 */
	@Override
	 public void onEvent(Object aTopicEvent) {
		PRTopicMonitorEvent aTopicMonitorEvent = (PRTopicMonitorEvent) aTopicEvent;
		aTopicMonitorEvent.getEventType().perform(aTopicMonitorEvent, this);
	}

	/**
	 * Guava dispatches by parameter type, and Object matches any posted event, so the cast
	 * requires that everything posted on AsyncMonitorEventBus is a PRTopicMonitorEvent.
	 */
	@Subscribe
	public void onAsyncEvent(Object event)  {
		PRTopicMonitorEvent aTopicMonitorEvent = (PRTopicMonitorEvent) event;
		aTopicMonitorEvent.getEventType().perform(aTopicMonitorEvent, this);
	}
	
	protected void recordMessageDuration(long aMessageDuration) {
		mMsgDurationData.recordStatistics(aMessageDuration);
	}

	/**
	 * Min and max are converted one by one, but the average comes from the running age sum divided
	 * by received minus overflow messages. Before any duration is recorded, min still holds its -1
	 * sentinel.
	 */
	@Override
	public PRNodeNotificationQueueStatistics getNodeNotificationQueueStatistics() {
		PRNodeNotificationQueueStatistics aStats = new PRNodeNotificationQueueStatistics();
		aStats.setMinAge(covertToMillisAndFormat(mMsgDurationData.getMinMsgAge()));
		aStats.setMaxAge(covertToMillisAndFormat(mMsgDurationData.getMaxMsgAge()));
		aStats.setAvgAge(computeAverageForMessageReceiveMetric(mMsgDurationData.getAvgMsgAge()));
		return aStats;
	}

	/**
	 * Nanoseconds to milliseconds rounded to four decimals, e.g. 1,234,567 ns becomes 1.2346 ms.
	 * The round trip through parseDouble relies on the formatter writing a dot as the decimal
	 * separator.
	 */
	private double covertToMillisAndFormat(long aAge) {
		double returnValue = aAge/NANO_TO_MILLIS;
		returnValue = Double.parseDouble(mDecimalFormatter.format(returnValue));
		return returnValue;
	}

	/**
	 * Method to get the topic publish statistics.
	 * @param aTenantId Tenant on which the topic statistics is requested
	 * @param aTopickey Topic name on which the statistics is requested.
	 */
	@Override
	public PRNodeNotificationPublishStatistics getPublishStatistics(String aTenantId, String aTopickey) {
		TopicData topicData = getTopicData(aTenantId, aTopickey);
		PRNodeNotificationPublishStatistics stats = new PRNodeNotificationPublishStatistics(aTenantId, aTopickey);
		if (topicData != null) {
			stats.setAvgMsgSize(topicData.getAverageMessageSize());
			stats.setMaxMsgSize(topicData.getMaxMsgSize());
			stats.setMinMsgSize(topicData.getMinMsgSize());
			oLog.debug("Topic data found and statistics are : [%s] ", stats);
		} else {
			oLog.debug(TOPIC_DATA_NOT_FOUND,aTenantId, aTopickey );
		}
		return stats;
	}
	
	/**
	 * Reads the per-topic atomic counters at call time, so success and failure counts can come
	 * from slightly different moments under concurrent publishing.
	 */
	@Override
	public PRNodeNotificationPublishMetrics getPublishMetrics(String aTenantId, String aTopickey) {
		TopicData topicData = getTopicData(aTenantId, aTopickey);
		PRNodeNotificationPublishMetrics metrics = new PRNodeNotificationPublishMetrics(aTenantId, aTopickey);
		if (topicData != null) {
			metrics.setSuccessMsgCount(topicData.getPublishMsgSuccessCount().get());
			metrics.setFailureMsgCount(topicData.getPublishMsgFailCount().get());
			oLog.debug(TOPIC_DATA_FOUND, metrics);
		} else {
			oLog.debug(TOPIC_DATA_NOT_FOUND,aTenantId, aTopickey );
		}
		return metrics;
	}

	/**
	 * Node-wide totals across all tenants and topics, which are kept separately from the per-topic
	 * counters rather than summed on demand.
	 */
	@Override
	public PRNodeNotificationPublishMetrics getPublishMetrics() {
		PRNodeNotificationPublishMetrics metrics = new PRNodeNotificationPublishMetrics();
		metrics.setSuccessMsgCount(mTopicPublishMessageCounter.get());
		metrics.setFailureMsgCount(mTopicPublishFailedCounter.get());
		oLog.debug(TOPIC_DATA_FOUND, metrics);
		return metrics;
	}
	

	@Override
	public PRNodeNotificationReceiveMetrics getReceiveMetrics() {
		PRNodeNotificationReceiveMetrics metrics = new PRNodeNotificationReceiveMetrics();
		metrics.setMsgOverflowCount(mMessageOverFlowCounter.get());
		metrics.setMsgReceiveCount(mMessageReceivedCounter.get());
		return metrics;
	}

	/**
	 * For example, an age sum of 6,000,000 ns with 5 received and 2 overflowed messages gives a
	 * delta of 3, then 2,000,000 ns, then 2.0 ms. A delta of exactly zero returns 0.0 instead of
	 * dividing.
	 */
	private double computeAverageForMessageReceiveMetric(double aValue) {
		double delta = mMessageReceivedCounter.doubleValue() - mMessageOverFlowCounter.doubleValue();
		if(Double.compare(delta, 0.0) == 0) {
			return 0.0;
		}
		double returnValue = aValue /delta;
                returnValue = returnValue / NANO_TO_MILLIS;
		return Double.parseDouble(mDecimalFormatter.format(returnValue));
	}

	protected void updateMessageReceiveCount() {
		mMessageReceivedCounter.incrementAndGet();
	}

	public void updateMessageOverflowCount() {
		mMessageOverFlowCounter.incrementAndGet();
	}

	/**
	 * Creates the topic entry if needed and marks it alive. A topic first seen through a publish
	 * or subscription event is already alive, because TopicData starts with the flag set.
	 */
	void recordTopic(String aTenantId, String topicKey) {
		TopicData topicData = getOrCreateTopicData(aTenantId, topicKey);
		topicData.getTopicState().getAndSet(true);
	}
	

	/**
	 * Only clears the alive flag. The entry and its counters stay in the map, so a closed topic
	 * still appears in getTopicNames and in the cluster topic count.
	 */
	protected void resetTopic(String aTenantId, String aTopicKey) {
		if(mTopicData.containsKey(aTenantId)) {
			TopicData topicData = getTopicData(aTenantId, aTopicKey);
			if (topicData != null) {
				topicData.getTopicState().getAndSet(false);
			}
		}
	}

	/**
	 * The success count is raised before the size stats are updated, and getAverageMessageSize
	 * divides the size sum by that same count.
	 */
	protected void recordTopicMessageSuccess(String aTenantName, String aTopicName, int aMessageSize) {
		TopicData topicData = getOrCreateTopicData(aTenantName, aTopicName);
		topicData.getPublishMsgSuccessCount().incrementAndGet();
		topicData.updateMessageStats(aMessageSize);
		recordGlobalPublishCounter();
	}

	/**
	 * Records the message published for all topics. This counter is reported as 
	 * global metric for the message publish metric.
	 */
	private void recordGlobalPublishCounter() {
		mTopicPublishMessageCounter.incrementAndGet();
	}
	
	private void recordGlobalPublishFailureCounter() {
		mTopicPublishFailedCounter.incrementAndGet();
	}
	

	/**
	 * May create the topic entry, so a topic whose first event is a failure shows up with zero
	 * successes and min size -1.
	 */
	protected void recordTopicMessageFailure(String aTenantId, String aTopicName) {
		getOrCreateTopicData(aTenantId, aTopicName).getPublishMsgFailCount().incrementAndGet();
		recordGlobalPublishFailureCounter();
	}
	
	/**
	 * Creates the topic entry when absent, unlike resetTopicSubscription, which only changes
	 * entries that already exist.
	 */
	public void recordTopicSubscription(String aTenantName, String aTopicName) {
		getOrCreateTopicData(aTenantName, aTopicName).getSubscriptionsCount().incrementAndGet();
	}
	
	/**
	 * An unknown tenant or topic is only logged as a warning. Otherwise the subscription count is
	 * decremented and the new value is logged.
	 */
	public void resetTopicSubscription(String aTenantName, String aTopicName) {
		TopicData topicData = getTopicData(aTenantName, aTopicName);
		if (topicData != null) {
			long subscriptionCount = topicData.getSubscriptionsCount().decrementAndGet();
			oLog.debug("Current subscription sount for the topic [%s] is [%s]", aTopicName, subscriptionCount);
		}else {
			oLog.warn("Topic not found. Tenant Name: [%s], Topic Name: [%s]", aTenantName, aTopicName);
		}
	}

	/**
	 * Returns a new list copied from the key set, so callers can change it without touching the
	 * map. An unknown tenant gives an empty list.
	 */
	@Override
	public List<String> getTopicNames(String aTenantId) {
		List<String> topicNames = new ArrayList<String>();
		if(mTopicData.containsKey(aTenantId)) {
			topicNames.addAll(mTopicData.get(aTenantId).keySet());
		}
		return topicNames;
	}


	/**
	 * Each tenant in the list maps to its own topic list, including empty lists for unknown
	 * tenants. A null list gives an empty map.
	 */
	@Override
	public Map<String, List<String>> getTopicNames(List<String> aTenantList) {
		Map<String, List<String>> tenantTopicMap = new HashMap<String, List<String>>();
		if(aTenantList != null) {
			for(String tenant : aTenantList) {
				tenantTopicMap.put(tenant, getTopicNames(tenant));
			}
		}
		return tenantTopicMap;
	}

	@Override
	public PRTopicMetrics getTopicMetrics(String aTenantId, String aTopicName) {
		TopicData topicData = getTopicData(aTenantId, aTopicName);
		PRTopicMetrics metrics = new PRTopicMetrics(aTenantId, aTopicName);
		if(topicData != null) {
			metrics.setPublishMessageSuccessCount(topicData.getPublishMsgSuccessCount().get());
			metrics.setPublishMessageFailCount(topicData.getPublishMsgFailCount().get());
			metrics.setSubscriptionCount(topicData.getSubscriptionsCount().get());
			metrics.setTopicStatus(topicData.getTopicState().get());
			oLog.debug(TOPIC_DATA_FOUND, metrics);
		} else {
			oLog.debug(TOPIC_DATA_NOT_FOUND,aTenantId, aTopicName );
		}
		return metrics;
	}

	@Override
	public List<String> getSubscriptions(String aTenantId) {
		return mSubscriptionManager.getSubscriptions(aTenantId);
	}

	@Override
	public ISubscription getSubscription(String aTenantId, String aSubscriptionID) {
		return mSubscriptionManager.getSubscription(aTenantId, aSubscriptionID);
	}

	/**
	 * The topic count includes every entry ever recorded for the tenant on this node, both alive
	 * and closed, since entries are never removed.
	 */
	@Override
	public PRClusterNotificationStatistics getClusterStatistics(String aTenantId) {
		PRClusterNotificationStatistics stats = new PRClusterNotificationStatistics();
		long topicCount = getTopicNames(aTenantId).size();
		stats.setTopicCount(topicCount);
		oLog.debug("Number of active topics for a given tenant is [%s] : Tenant Id [%s] ", topicCount, aTenantId);
		return stats;
	}

	/**
	 * Only the subscription count is filled in, taken from the size of the list
	 * SubscriptionManager returns for the tenant.
	 */
	@Override
	public PRNodeNotificaitonStatistics getNodeStatistics(String aTenantId) {
		PRNodeNotificaitonStatistics stats = new PRNodeNotificaitonStatistics();
		stats.setSubscriptionsCount(getSubscriptions(aTenantId).size());
		return stats;
	}

	/**
	 * putIfAbsent returns null when this call's new map was inserted and the existing map
	 * otherwise. So two racing threads both end up with the single map that won. The same pattern
	 * then applies to the TopicData entry.
	 */
	private TopicData getOrCreateTopicData(String aTenantName, String aTopicKey) {
		ConcurrentMap<String, TopicData> aInnerMap = mTopicData.putIfAbsent(aTenantName, new ConcurrentHashMap<String, NotificationMonitorService.TopicData>());
		aInnerMap = (aInnerMap == null ? mTopicData.get(aTenantName): aInnerMap);
		TopicData aTopicData = aInnerMap.putIfAbsent(aTopicKey, new TopicData(aTenantName, aTopicKey));
		return (aTopicData == null? aInnerMap.get(aTopicKey):aTopicData );
	}

	/**
	 * A read-only lookup that never creates entries, so queries for unknown topics leave the map
	 * unchanged and return null.
	 */
	private TopicData getTopicData(String aTenantName, String aTopicKey) {
		TopicData topicData = null;
		if(mTopicData.containsKey(aTenantName)) {
			Map<String, TopicData>  topicMap = mTopicData.get(aTenantName);
			if(topicMap.containsKey(aTopicKey)) {
				topicData = topicMap.get(aTopicKey);
			}
		}
		return topicData;
	}
	
	/**
	 * The queue size is read from the CoreMessage singleton at call time, not from anything this
	 * service records.
	 */
	@Override
	public PRNodeNotificationQueueMetrics getNodeNotificationQueueMetrics() {
		PRNodeNotificationQueueMetrics metrics = new PRNodeNotificationQueueMetrics();
		metrics.setQueueSize(CoreMessage.getInstance().getMessageQueueSize()); 
		return metrics;
	}
	
	/**
	 * The kinds of notification events the monitor counts; each records its event in the monitor.
	 * A null tenant stands for the default shared tenant.
	 */
	public enum MonitorEventType {
		OPEN_TOPIC {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.recordTopic(getTenantId(aEvent.getTenantId()), aEvent.getTopicKey());
			}
		},
		CLOSE_TOPIC {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.resetTopic(getTenantId(aEvent.getTenantId()), aEvent.getTopicKey());
			}
		},
		MESSAGE_OVERFLOW {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.updateMessageOverflowCount();
			}
		},
		MESSAGE_RECEIVED {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.updateMessageReceiveCount();
			}
		},
		MESSAGE_LIFETIME {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.recordMessageDuration(aEvent.getMessageDuration());
			}
		},
		PUBLISH_TOPIC_MESSAGE_SUCCESS {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.recordTopicMessageSuccess(getTenantId(aEvent.getTenantId()), aEvent.getTopicKey(), aEvent.getMessageSize());
			}
		},
		PUBLISH_TOPIC_MESSAGE_FAIL {
			@Override
			void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService) {
				aService.recordTopicMessageFailure(getTenantId(aEvent.getTenantId()), aEvent.getTopicKey());
			}
		};

		abstract void perform(PRTopicMonitorEvent aEvent, NotificationMonitorService aService);
	}

	/**
	 * Per tenant-and-topic state. The counters are AtomicLong and AtomicBoolean objects that
	 * callers change directly through the getters. The size figures are plain fields changed only
	 * through updateMessageStats.
	 */
	private class TopicData {
		
		private static final int DEFAULT_SIZE = 0;
		private String mTopicName;
		private String mTenantName;
		private AtomicBoolean mAlive;
		private AtomicLong mPublishMsgSuccessCount;
		private AtomicLong mPublishMsgFailCount;
		private AtomicLong mSubscriptionsCount;
		
		/**
		 * -1 marks that no message size has been recorded yet. The first call to
		 * updateMessageStats replaces it with the first size.
		 */
		private int mMinMsgSize = -1;
		
		private int mMaxMsgSize = DEFAULT_SIZE;
		/**
		 * Summed as a long, so the total of int sizes can grow past the int range.
		 */
		private long mMsgSizeSum = DEFAULT_SIZE;
		
		public TopicData(String aTenantName, String aTopicName) {
			mTopicName = aTopicName;
			mTenantName = aTenantName;
			mPublishMsgSuccessCount = new AtomicLong(COUNTER_INITIAL_VALUE);
			mPublishMsgFailCount = new AtomicLong(COUNTER_INITIAL_VALUE);
			mSubscriptionsCount = new AtomicLong(COUNTER_INITIAL_VALUE);
			mAlive = new AtomicBoolean(true);
		}
		
		public AtomicLong getPublishMsgFailCount() {
			return mPublishMsgFailCount;
		}
		public AtomicLong getPublishMsgSuccessCount() {
			return mPublishMsgSuccessCount;
		}
		public AtomicBoolean getTopicState() {
			return mAlive;
		}
		public AtomicLong getSubscriptionsCount() {
			return mSubscriptionsCount;
		}

		/**
		 * For example, sizes 100 then 40: the first call sees the sentinel, so min and max become
		 * 100. The second call lowers min to 40 and keeps max at 100. The sum becomes 140, and
		 * with two successes the average is 70.0.
		 */
		public void updateMessageStats(int aMessageSize) {
			mMinMsgSize = (mMinMsgSize == -1 ? aMessageSize: mMinMsgSize) >= aMessageSize ? aMessageSize : mMinMsgSize;
			mMaxMsgSize = (mMaxMsgSize) > aMessageSize ? mMaxMsgSize : aMessageSize;
			mMsgSizeSum += aMessageSize;
			oLog.debug("mMinMsgSize [%s], mMaxMsgSize [%s],  mMsgSizeSum [%s]", mMinMsgSize, mMaxMsgSize, mMsgSizeSum);
		}

		public int getMinMsgSize() {
			return mMinMsgSize;
		}

		public int getMaxMsgSize() {
			return mMaxMsgSize;
		}

		/**
		 * Returns 0 when there are no successful publishes, which avoids a division by zero.
		 * Otherwise it rounds to four decimals with the shared formatter.
		 */
		public double getAverageMessageSize() {
			if(mPublishMsgSuccessCount.get() == 0) {
				return 0;
			}
			double avgMsgSize = (double)mMsgSizeSum / mPublishMsgSuccessCount.get();
			return Double.parseDouble(mDecimalFormatter.format(avgMsgSize));
		}
		
		@Override
		public String toString() {
			return "TopicData [mTopicName=" + mTopicName + ", mTenantName=" + mTenantName + ", mPublishMsgSuccessCount=" + mPublishMsgSuccessCount
					+ ", mPublishMsgFailCount=" + mPublishMsgFailCount + ", mSubscriptionsCount=" + mSubscriptionsCount + "]";
		}
		
	}
	
	/**
	 * Node-wide min, max and sum of the message durations from MESSAGE_LIFETIME events. Readers
	 * divide these by NANO_TO_MILLIS to report milliseconds.
	 */
	private class MessageDurationData {
		
		private static final int DEFAULT_SIZE = 0;
		/**
		 * -1 marks that no duration has been recorded yet, and recordStatistics replaces it on the
		 * first call.
		 */
		private long mMinMsgAge = -1l;
		
		private long mMaxMsgAge = DEFAULT_SIZE;
		private long mMsgAgeSum = DEFAULT_SIZE;


		MessageDurationData() { }

		public long getMinMsgAge() {
			return mMinMsgAge;
		}

		public long getMaxMsgAge() {
			return mMaxMsgAge;
		}

		/**
		 * Returns the running sum, not a mean. computeAverageForMessageReceiveMetric turns it into
		 * an average by dividing by received minus overflow messages.
		 */
		public double getAvgMsgAge() {
			return mMsgAgeSum;
		}

		/**
		 * Durations 3000 then 5000 give min 3000, max 5000 and a sum of 8000. The min update
		 * compares the new value with the previous min, or with the value itself while the
		 * sentinel is still set.
		 */
		public void recordStatistics(long aMessageDuration) {
			mMinMsgAge = (mMinMsgAge == -1 ? aMessageDuration: mMinMsgAge) >= aMessageDuration ? aMessageDuration : mMinMsgAge;
			mMaxMsgAge = (mMaxMsgAge) > aMessageDuration ? mMaxMsgAge : aMessageDuration;
			mMsgAgeSum += aMessageDuration;
			oLog.debug("mMinMsgAge [%s], mMaxMsgAge [%s],  mMsgAgeSum [%s]", mMinMsgAge, mMaxMsgAge, mMsgAgeSum);
		}
	}

}
