package com.selvino.zazen.sync;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SyncNode starts in the Boot state, which loads all of the stored addresses into the cache,
 * syncs fees and rates if needed, and then moves into the Active state
 * 
 */
public class SyncStateBoot implements SyncState
{
	private static final Logger logger = LogManager.getLogger(SyncStateBoot.class);
	private static final SyncConst.StateID STATE_ID = SyncConst.StateID.BOOT;
	private final SyncNode syncNode;

	@Override
	public SyncConst.StateID getStateID()
	{
		return STATE_ID;
	}

	@Override
	public String getStateName()
	{
		return STATE_ID.getName();
	}

	public SyncStateBoot(SyncNode node)
	{
		this.syncNode = node;
	}

	@Override
	public void execute() throws IOException
	{
		// Load the stored addresses to the cache
		ArrayList<String> addrs = syncNode.getAddrs();

		// A failing address is logged and skipped, so one bad entry does not stop boot.
		for (String addr : addrs)
		{
			try
			{
				syncNode.loadAddr(addr);	
			}
			catch(Exception e)
			{
				logger.error("Load address failed" + " | " + e.getClass().getName() + " : " + e.getMessage());
			}
			
		}
		
		// Sync shared fees and rates, then set state to active
		if (!syncNode.isFeesSynced()) syncNode.syncFees();
		// An IOException here propagates before the state changes, so the next step repeats boot.
		// Addresses that are already loaded are skipped.
		if (!syncNode.isRateTimeSeriesSynced()) syncNode.syncRateTimeSeries();
		if (!syncNode.isRatesSynced()) syncNode.syncRates();
				
		// Reached only when every shared sync above completed without throwing.
		syncNode.changeState(syncNode.getStateActive());
	}
}
