/*
 * Value pair whose equality compares both members null-safely through ObjectUtils.equal.
 */
package app.util;

/**
 * Immutable container class holding two references of different types.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?,?> p = (Pair<?,?>) o;
        return ObjectUtils.equal(p.first, first) && ObjectUtils.equal(p.second, second);
    }

    public static <A,B> Pair<A,B> of(A a, B b) {
        return new Pair<A,B>(a, b);
    }

    @Override
    public int hashCode() {
        // XOR of member hashes keeps equal pairs hashing alike, but (a,b) and (b,a) collide and
        // any (x,x) hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " "+second+ "}";
    }
}
