package com.lanritec.belvarex.pub.context;

/**
 * Client-facing view of the BelvaRex engine; the implementation lives within the
 * BelvaRex infrastructure.
 */
public interface Engine
{
		public static final String VERSION = "$Id: Engine.java 0 2024-03-15 20:51:47Z - $";
		
		// These are the possible return values
		// for startEngine and startEngineBootstrap.
		
		public static final int ENGINE_STARTED = 1;
		/**
		 * startEngine and startEngineBootstrap return one of these three codes; ENGINE_FAILED is
		 * the only negative one.
		 */
		public static final int ENGINE_RUNNING = 0;
		public static final int ENGINE_FAILED  = -1;
		
		public int		startEngine();
		public int		startEngineBootstrap();
		public Object	getNode();
		public String	getNodeUniqueID();
}
