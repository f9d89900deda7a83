// Stand-in for the ad service's SDK, which can't be had here: only what Main uses.
package com.google.ads;

/** One request for an ad. */
public class AdRequest {
	/** Why no ad came back. */
	public enum ErrorCode {
		/**
		 * Only NO_FILL here, while the SDK has several error codes.
		 */
		NO_FILL
	}
}
