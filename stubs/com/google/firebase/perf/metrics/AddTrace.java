// Stand-in for Firebase Performance's @AddTrace (com.google.firebase.perf.metrics; the service can't be
// reached here): an inert marker.
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface AddTrace {
    String name();
}
