/*
 * Terminal state of the sync state machine; running it calls SyncNode.shutdown(), which closes the
 * API database and stops the node.
 */
package com.selvino.zazen.sync;

import java.io.IOException;

/**
 * Shutdown state shuts down the SyncNode
 * 
 */
public class SyncStateShutdown implements SyncState
{
	private static final SyncConst.StateID STATE_ID = SyncConst.StateID.SHUTDOWN;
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

	public SyncStateShutdown(SyncNode node)
	{
		this.syncNode = node;
	}

	@Override
	public void execute() throws IOException
	{
		// shutdown() switches the node back into this state, so any later step runs shutdown
		// again.
		syncNode.shutdown();
	}
}
