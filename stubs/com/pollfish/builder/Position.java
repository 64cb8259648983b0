// Stand-in for Pollfish's indicator Position (com.pollfish.builder, not served).
package com.pollfish.builder;

public enum Position {
    BOTTOM_RIGHT
}
