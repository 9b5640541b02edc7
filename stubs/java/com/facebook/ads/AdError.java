// Stand-in for the ad service's error report: the only error here is that no ad fills.
package com.facebook.ads;

public class AdError {
}
