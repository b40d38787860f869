package com.selvino.zazen.sync;

import com.selvino.zazen.api.RestAPI;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SyncAgent repeatedly calls execute() on a SyncNode, which runs one step of the sync algorithm.
 * The SyncAgent will start a RestAPI if the agent is enabled, and the API is not already running.
 * The SyncAgent terminates, and stops the RestAPI, after the SyncNode is shut down
 * 
 */
public class SyncAgent extends Thread
{
	private static final Logger logger = LogManager.getLogger(SyncAgent.class);

	/**
	 * Seconds slept after every pass, including passes that threw, so the node advances at most
	 * one step per period.
	 */
	public static final int SYNC_PERIOD = 40; // Default sync period seconds

	private final SyncNode node;

	private volatile boolean isTerminated = false;
	private volatile boolean isEnabled = false;
	private volatile boolean isRunning = false;

	private RestAPI restAPI;

	public SyncAgent(SyncNode syncNode, RestAPI restAPI)
	{
		this.node = syncNode;
		this.restAPI = restAPI;
		// Agents start enabled.
		enable();
	}

	public void disable()
	{
		isEnabled = false;
	}

	public void enable()
	{
		isEnabled = true;
	}
	
	public void terminate()
	{
		isTerminated = true;
	}
	
	public boolean isRunning()
	{
		return isRunning;
	}

	@Override
	public void run()
	{
		// Checked only between passes, so terminate() takes effect after the current step and
		// sleep.
		while (!isTerminated)
		{
			isRunning = true;
			try
			{
				if (isEnabled)
				{
					// Checked on every enabled pass, so a stopped API is started again.
					if (!restAPI.isRunning()) restAPI.startService();

					node.execute();
				}
				
				// Checked even while disabled, so a node shut down elsewhere still ends the loop.
				if(!node.isRunning()) 
				{
					isEnabled = false;
					isTerminated = true;
				}
			}
			catch (Exception e)
			{
				logger.error("SyncAgent Error" + " | " + e.getClass().getName() + ": " + e.getMessage());
			}
			finally
			{
				try
				{
					TimeUnit.SECONDS.sleep(SYNC_PERIOD);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Runs once, after the loop has ended.
		if (restAPI.isRunning()) restAPI.stopService();
		
		isRunning = false;
	}
}
