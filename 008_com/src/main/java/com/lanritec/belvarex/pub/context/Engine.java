package com.lanritec.belvarex.pub.context;

/**
 * Implemented by the Engine classes.
 *
 */
public interface Engine
{
	/**
	 * Unlike the other types here, this string is a plain constant and is not passed to
	 * ModuleVersion.register.
	 */
	public static final String VERSION = "$Id: Engine.java 91647 2014-06-02 13:07:03Z dev03 $";

	/**
	 * The constant STARTED indicating engine started successfully.
	 */
	public static final int ENGINE_STARTED = 1;
	/**
	 * The constant RUNNING indicating engine already started.
	 */
	public static final int ENGINE_RUNNING = 0;
	/**
	 * The constant FAILED indicating engine start failed.
	 */
	public static final int ENGINE_FAILED = -1;
	/**
	 * start the engine.
	 * @return State of engine
	 */
	public int startEngine();
	/**
	 * start the engine.
	 * @return State of engine
	 */
	public int startEngineBootstrap();


	/**
	 * Returns the underlying Engine implementation object (MBean)
	 * @return ejb or other Engine implementation object
	 */
	public Object getNode();

	/**
	 * Identifier of this node, kept apart from getNode, which returns the implementation object.
	 */
	public String getNodeUniqueID();

}
