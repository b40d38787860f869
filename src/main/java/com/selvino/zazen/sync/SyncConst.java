/*
 * Names the sync node's lifecycle states, each enum constant carrying a lowercase label that
 * getName returns.
 */
package com.selvino.zazen.sync;

/**
 * The states of the sync node.
 */
public final class SyncConst {
	public enum StateID {
		BOOT("boot"),
		ACTIVE("active"),
		IDLE("idle"),
		SUSPENDED("suspended"),
		SHUTDOWN("shutdown");

		private final String name;

		StateID(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private SyncConst() {
	}
}
