/*
 * Runs a time value through an accelerating curve and a decelerating curve, and derives a speed
 * multiplier from the two; the base speedFactor always returns 1. forId turns a stored id into one
 * of two shared instances (0 for accelerate-decelerate, 1 for linear) and throws for any other id.
 * Linear returns time unchanged, while AccelerateDecelerate hands time to Android interpolators
 * built with the same factor.
 */
package app.easing;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class Easing {


    public static final Easing accelerateDecelerate = new AccelerateDecelerate();

    public static final Easing linear = new Linear();

    public float speedFactor(float time) {
        return 1;
    }

    public abstract float decelerate(float time);

    public abstract float accelerate(float time);


    public static Easing forId(int id) {
        switch (id) {
            case 0: {
                return accelerateDecelerate;
            }
            case 1: {
                return linear;
            }
            default: {
                throw new IllegalArgumentException("Unknown id: " + id);
            }
        }
    }

    public static class Linear extends Easing {


        @Override
        public float decelerate(float time) {
            return time;
        }

        @Override
        public float accelerate(float time) {
            return time;
        }
    }

    public static class AccelerateDecelerate extends Easing {

        public final Interpolator accelerator;

        public final Interpolator decelerator;

        public AccelerateDecelerate() {
            // With the default factor 3, accelerate follows time to the sixth power and decelerate
            // follows 1 minus (1 - time) to the sixth power.
            this(3f);
        }

        public AccelerateDecelerate(float factor) {
            accelerator = new AccelerateInterpolator(factor);
            decelerator = new DecelerateInterpolator(factor);
        }



        @Override
        public float decelerate(float time) {
            return decelerator.getInterpolation(time);
        }

        @Override
        public float accelerate(float time) {
            return accelerator.getInterpolation(time);
        }

        @Override
        public float speedFactor(float time) {
            // The denominator is 1 at time 0 and at time 1, where both curves agree; in between,
            // decelerate runs ahead of accelerate, so the factor falls below 1. With factor 3 at
            // time 0.5, accelerate is 0.015625 and decelerate is 0.984375, giving 1 / 1.96875,
            // about 0.51.
            return (1f / (1f - accelerate(time) + decelerate(time)));
        }
    }

}
