/*
 * Builds one-line descriptions of objects: the simple class name, then name=value pairs in braces
 * in the order they are added through a chained builder.
 */
package com.evrovel.beacon.sdk.internal;

/**
 * toString helper: Objects.toStringHelper(this).add("a", a).toString() gives "Name{a=...}".
 */
public final class Objects {

    private Objects() {
    }

    public static ToStringHelper toStringHelper(Object self) {
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final StringBuilder builder;
        /**
         * Keeps the ", " separator out before the first pair: add("a", 1).add("b", null) gives
         * "Name{a=1, b=null}".
         */
        private boolean first = true;

        private ToStringHelper(String className) {
            builder = new StringBuilder(className).append('{');
        }

        public ToStringHelper add(String name, Object value) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(name).append('=').append(value);
            return this;
        }

        @Override
        public String toString() {
            // The closing brace goes on a new string, not into the builder, so toString can be
            // called again and pairs added afterwards still land inside the braces.
            return builder.toString() + '}';
        }
    }
}
