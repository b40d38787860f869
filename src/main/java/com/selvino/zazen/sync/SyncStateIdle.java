package com.selvino.zazen.sync;

import java.io.IOException;

/**
 * SyncNode is in the Idle state when no receive, send or creation addresses are pending.
 * Idle state performs passive address syncs and syncs rates and fees.
 * SyncNode is moved into the Active state when addresses are pending,
 * and into the Suspended state when the API call limit is reached
 * 
 */
public class SyncStateIdle implements SyncState
{
	private static final SyncConst.StateID STATE_ID = SyncConst.StateID.IDLE;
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

	public SyncStateIdle(SyncNode node)
	{
		this.syncNode = node;
	}

	@Override
	public void execute() throws IOException
	{
		// The limit is checked before every step, and reaching it moves the node to Suspended.
		if (syncNode.isApiAvailable())
		{
			if (syncNode.isActiveSync())
			{
				// Queued addresses always take precedence over passive syncing.
				syncNode.changeState(syncNode.getStateActive());
			}
			else if (syncNode.isPassiveSync())
			{
				// Only one passive address is synced per step.
				String addr = syncNode.getPassiveSyncAddr();
				syncNode.sync(addr);
			}
			else if (!syncNode.isRateTimeSeriesSynced())
			{
				// Shared caches are refreshed only when no address needs syncing.
				syncNode.syncRateTimeSeries();
			}
			else if (!syncNode.isRatesSynced())
			{
				syncNode.syncRates();
			}
			else if (!syncNode.isFeesSynced())
			{
				syncNode.syncFees();
			}
		}
		else
		{
			syncNode.changeState(syncNode.getStateSuspended());	
		}
	}
}
