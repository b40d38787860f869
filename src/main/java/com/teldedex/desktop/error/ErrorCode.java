/*
 * Immutable value holding an error's numeric id, short message and user-facing advice, all set
 * once in the constructor.
 */
package com.teldedex.desktop.error;

public class ErrorCode {
	private final int id;
	private final String msg;
	private final String actionable;
	public ErrorCode(int id, String msg, String actionable) {
		this.id = id;
		this.msg = msg;
		this.actionable = actionable;
	}
	public int getId() {return id;}
	public String getMsg() {return msg;}
	public String getActionable() {return actionable;}
}
