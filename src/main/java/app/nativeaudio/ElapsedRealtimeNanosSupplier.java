/*
 * Exposes SystemClock.elapsedRealtimeNanos as one shared Kotlin no-argument function. A call
 * yields a monotonic reading in nanoseconds since boot, deep sleep included, and the reference
 * data given to the superclass names that same static method.
 */
package app.nativeaudio;

import android.os.SystemClock;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.functions.Function0;

public final class ElapsedRealtimeNanosSupplier extends FunctionReferenceImpl implements Function0 {
   public static final ElapsedRealtimeNanosSupplier INSTANCE;

   static {
      INSTANCE = new ElapsedRealtimeNanosSupplier(0, SystemClock.class, "elapsedRealtimeNanos", "elapsedRealtimeNanos()J", 0);
   }

   public ElapsedRealtimeNanosSupplier(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke() {
      // The primitive long is boxed to a Long because Function0 returns Object.
      return SystemClock.elapsedRealtimeNanos();
   }
}
