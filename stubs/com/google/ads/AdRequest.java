// Stand-in for the old ad SDK's AdRequest: a request for an ad, and why none came.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
