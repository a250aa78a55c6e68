package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

/**
 * Callback to subscribe to shutdown event raised thru the EventBus. This class is
 * used to initiate pega Engine Shutdown actions
 *
 */
public class ShutdownHandler implements EventTopicSubscriber {
	/**
	 * Eager singleton: the instance is built when the class loads, and that is when it subscribes
	 * to the topic.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final static LogHelper oLog = new LogHelper(ShutdownHandler.class);
	private static ShutdownHandler instance = new ShutdownHandler();

	public static ShutdownHandler getInstance() {
		return instance;
	}

	/**
	 * Subscribe to EventBus topic for Engine Shutdown
	 */
	private ShutdownHandler() {
		EventBus.subscribe("ShutdownEngineTopic", this);

	}

	/**
	 * Callback on Engine Shutdown event.
	 */
	@Override
	public void onEvent(String topic, Object msg) {
		// A null message is replaced so that the log line always has some text.
		if (msg == null) {
			msg = "Shutdown Engine";
		}
		oLog.infoForced(msg);
		EngineStartup.shutEngine();
	}
}
