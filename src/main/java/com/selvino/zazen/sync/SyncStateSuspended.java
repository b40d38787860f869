package com.selvino.zazen.sync;

import java.io.IOException;

/**
 * SyncNode is moved into the Suspended state when the API call limit is reached.
 * SyncNode is moved into the Idle state once API calls are available again
 * 
 */
public class SyncStateSuspended implements SyncState
{
	private static final SyncConst.StateID STATE_ID = SyncConst.StateID.SUSPENDED;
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

	public SyncStateSuspended(SyncNode node)
	{
		this.syncNode = node;
	}

	@Override
	public void execute() throws IOException
	{
		// Makes no API call of its own and only rechecks the limit. It returns to Idle, which
		// moves on to Active on its next step if addresses are pending.
		if (syncNode.isApiAvailable())
		{
			syncNode.changeState(syncNode.getStateIdle());
		}
	}
}
