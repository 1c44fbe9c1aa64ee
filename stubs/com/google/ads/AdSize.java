// Stand-in for the old ad SDK's AdSize: the size of a banner.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
