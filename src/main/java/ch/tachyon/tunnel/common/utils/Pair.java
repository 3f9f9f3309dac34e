/*
 * Holds two values fixed at construction and compares pairs by their contents, with a hash that
 * agrees with equality.
 */
package ch.tachyon.tunnel.common.utils;

import java.util.Objects;

/**
 * An immutable pair of values, equal to another pair holding equal values.
 **/
public class Pair<A, B> {

    private final A first;

    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test rejects null and other classes, and type arguments are not checked,
        // so only the two values decide equality.
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Either value may be null, since Objects.hash and Objects.equals both accept nulls.
        return Objects.hash(first, second);
    }

}
