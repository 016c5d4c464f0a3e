// Stand-in for Krux's segments callback: told the user's segments (the stand-in aggregator has none to tell).
package com.krux.androidsdk.aggregator;

public interface KruxSegments {
    void getSegments(String segments);
}
