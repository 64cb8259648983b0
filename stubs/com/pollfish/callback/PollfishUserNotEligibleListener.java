// Stand-in for Pollfish's not-eligible callback (com.pollfish.callback, not served).
package com.pollfish.callback;

public interface PollfishUserNotEligibleListener {
    void onUserNotEligible();
}
