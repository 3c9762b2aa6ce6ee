package com.pribero.billingservice;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds both the response code and the message handed to Exception.
	 */
	IabResult mResult;

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	public IabException(IabResult r) {
		this(r, null);
	}

	/**
	 * Every other constructor ends here, so mResult is always set and the exception message is the
	 * result's message.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	/** Returns the IabResult (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
}
