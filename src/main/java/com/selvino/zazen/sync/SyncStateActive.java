package com.selvino.zazen.sync;

import java.io.IOException;

/**
 * Active state syncs receive, send and creation addresses in that priority order, then rates and fees.
 * SyncNode is moved into the Suspended state when the API call limit is reached,
 * and into the Idle state when no addresses are pending
 * 
 */
public class SyncStateActive implements SyncState
{
	private static final SyncConst.StateID STATE_ID = SyncConst.StateID.ACTIVE;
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

	public SyncStateActive(SyncNode node)
	{
		this.syncNode = node;
	}

	@Override
	public void execute() throws IOException
	{
		// The limit is checked before any sync, so no call is made once it is reached.
		if (!syncNode.isApiAvailable())
		{
			syncNode.changeState(syncNode.getStateSuspended());
		}
		else
		{
			if (!syncNode.isActiveSync())
			{
				// All three queues are empty, so passive work is left to Idle.
				syncNode.changeState(syncNode.getStateIdle());	
			}
			else
			{
				// Sync receive addresses
				if (syncNode.getNumRecvAddr() > 0)
				{
					// Only one address is synced per step, taken from the highest-priority
					// non-empty queue.
					String addr = syncNode.getNextRecvAddr();
					syncNode.sync(addr);
				}
				// Sync send addresses
				else if (syncNode.getNumSendAddrs() > 0)
				{
					String addr = syncNode.getNextSendAddr();
					syncNode.sync(addr);
				}
				// Sync creation addresses
				else if (syncNode.getNumCreationAddrs() > 0)
				{
					String addr = syncNode.getNextCreationAddr();
					syncNode.sync(addr);
				}
				else if (!syncNode.isRateTimeSeriesSynced())
				{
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
		}
	}
}
