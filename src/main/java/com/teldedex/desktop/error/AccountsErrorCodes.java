/*
 * Holds the fixed ErrorCode constants for problems found in stored account data. Each constant
 * pairs a numeric id with a short message and the advice shown to the user. Ids are unique only
 * within this class, because other error classes also start from 0 and 1.
 */
package com.teldedex.desktop.error;

public class AccountsErrorCodes {
	/**
	 * The private constructor blocks instantiation, so only the static constants are used.
	 */
	private AccountsErrorCodes(){};

	public final static ErrorCode SUCCESS = new ErrorCode(
			0, "Successful", "Success"
	);

	/**
	 * 999 is kept apart from the numbered cases 1 to 8 as the catch-all for exceptions.
	 */
	public final static ErrorCode UNHANDLED_EXCEPTION = new ErrorCode(
			999,
			"Unhandled exception",
			"Exception occurred"
	);

	/**
	 * Codes 1 through 8 share the same re-import advice, so only the id and message tell them
	 * apart.
	 */
	public final static ErrorCode INVALID_ACCOUNTS = new ErrorCode(
			1,
			"Invalid accounts",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode INVALID_PEDIGREE_LENGTH = new ErrorCode(
			2,
			"Invalid pedigree length",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode PEDIGREE_NOT_HEXADECIMAL = new ErrorCode(
			3,
			"Pedigree not hexadecimal",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode PEDIGREE_NOT_UPPERCASE = new ErrorCode(
			4,
			"Pedigree not uppercase",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode INVALID_PEDIGREE_PARSING = new ErrorCode(
			5,
			"Pedigree cannot be parsed",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode INVALID_ACCOUNT_ADDRESS = new ErrorCode(
			6,
			"Account address is invalid",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode INVALID_ACCOUNT_NAME = new ErrorCode(
			7,
			"Account name invalid",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);

	public final static ErrorCode INVALID_NUM_ACCOUNTS = new ErrorCode(
			8,
			"Num accounts does not match",
			"File data is corrupted. " +
					"Import the seed and create wallet again."
	);
}
