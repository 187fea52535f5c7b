/*
 * A Kotlin function reference that runs one of two native bridge probes, chosen by selector. The
 * reference data is only passed to the superclass.
 */
package app.nativeaudio;

import com.alvivel.carryingfire.NativeAudioBridge;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.functions.Function0;

public final class NativeAudioTask extends FunctionReferenceImpl implements Function0 {
   public final int selector;

   public NativeAudioTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags, int selector) {
      super(arity, receiver, owner, name, signature, flags);
      this.selector = selector;
   }

   @Override
   public final Object invoke() {
      switch (this.selector) {
      // Selector 0 opens the stream probe; any other value, negative ones included, runs the
      // callback test.
      case 0:
         return NativeAudioBridge.nativeOpenStreamProbe();
      default:
         return NativeAudioBridge.nativeRunCallbackTest();
      }
   }
}
