/*
 * Immutable holder pairing a value with a time and its TimeUnit. equals and hashCode compare all
 * three, and the value may be null while the unit may not.
 */
package util.timed;

import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.TimeUnit;

public final class Timed<T> {
   final long time;
   final T value;
   final TimeUnit unit;

   public Timed(T value, long time, TimeUnit unit) {
      this.value = value;
      this.time = time;
      // ObjectHelper.requireNonNull throws a NullPointerException with this message when unit is
      // null.
      this.unit = ObjectHelper.requireNonNull(unit, "unit is null");
   }

   @Override
   public boolean equals(Object other) {
      boolean result = false;
      if(other instanceof Timed) {
         Timed<?> timed = (Timed<?>)other;
         if(ObjectHelper.equals(this.value, timed.value) && this.time == timed.time && ObjectHelper.equals(this.unit, timed.unit)) {
            result = true;
         }
      }

      return result;
   }

   @Override
   public int hashCode() {
      int valueHash = (this.value != null ? this.value.hashCode() : 0) * 31;
      long time = this.time;
      // Example: a null value with time 0 gives 0 for both the value and time terms, so the hash
      // is just the unit's hashCode.
      return (valueHash + (int)(time ^ time >>> 31)) * 31 + this.unit.hashCode();
   }

   public long time() {
      return this.time;
   }

   public T value() {
      return this.value;
   }

   @Override
   public String toString() {
      return "Timed[time=" + this.time + ", unit=" + this.unit + ", value=" + this.value + "]";
   }
}
