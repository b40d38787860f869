package com.selvino.zazen.sync;

import java.io.IOException;

/**
 * SyncNode state that executes one step of the sync workflow
 * 
 */
public interface SyncState
{
	SyncConst.StateID getStateID();
	
	String getStateName();
	
	/**
	 * Runs one step. A state change made here takes effect on the next call.
	 */
	void execute() throws IOException;
}
