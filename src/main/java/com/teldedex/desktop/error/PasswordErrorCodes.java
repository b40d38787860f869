/*
 * Error codes for password checks whose advice text embeds the limits from OkaneWallet, read once
 * when the class initialises.
 */
package com.teldedex.desktop.error;

import com.selvino.wallet.OkaneWallet;

public final class PasswordErrorCodes {
	private PasswordErrorCodes(){};

	public final static ErrorCode SUCCESS = new ErrorCode(
			0, "Successful", "Success"
	);

	public final static ErrorCode INVALID_MIN_LENGTH = new ErrorCode(
			1,"Invalid password minimum length",
			"Password length should be greater than " +
					OkaneWallet.getPwMinLen()
	);

	public final static ErrorCode INVALID_MAX_LENGTH = new ErrorCode(
			2,"Invalid password maximum length",
			"Password length should be less than " +
					OkaneWallet.getPwMaxLen()
	);

	/**
	 * Removing the exact alphanumeric run from the allowed characters leaves only the extra
	 * symbols to list in the advice.
	 */
	public final static ErrorCode INVALID_CHARACTERS = new ErrorCode(
			3,"Invalid characters",
			"Can contain only letters, numbers or " +
					OkaneWallet.getPwValidCharacters()
							.replace("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789","")
	);
}
