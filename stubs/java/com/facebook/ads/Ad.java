// Stand-in for the ad service's ad type: what its listeners are told about.
package com.facebook.ads;

public interface Ad {
}
