/*
 * Reports whether an object's runtime class lacks the RuntimeMarker annotation, with null giving
 * false.
 */
package util;

public class AnnotationChecker {

    public static boolean isUnmarked(Object object) {
        if (object == null) {
            return false;
        }
        return object.getClass()
                .getAnnotation(RuntimeMarker.class) == null;
    }
}
