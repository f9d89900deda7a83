// Stand-in for the ad service's SDK, which can't be had here: only what Main uses.
package com.google.ads;

/** An ad, as handed to an AdListener. */
public interface Ad {
}
