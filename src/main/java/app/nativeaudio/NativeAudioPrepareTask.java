/*
 * Prepares the native audio engine for one asset path and returns a result map. Under the bridge
 * lock it checks that the native library loaded and that the path is not blank. It then shuts down
 * and clears any current engine, builds a new decoder, posts a prepare command to it and blocks
 * until the result holder is filled. Success returns the decoder's map plus two extra keys; any
 * failure shuts down the new decoder and returns prepared=false with an error string.
 */
package app.nativeaudio;

import android.content.Context;

import com.alvivel.carryingfire.MainActivity;
import com.alvivel.carryingfire.NativeAudioBridge;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

// Replaces the native audio engine with one prepared for the given asset and reports the outcome.
public final class NativeAudioPrepareTask implements Function0 {
   public final String assetPath;
   public final MainActivity activity;

   public NativeAudioPrepareTask(MainActivity activity, String assetPath) {
      this.activity = activity;
      this.assetPath = assetPath;
   }

   @Override
   public final Object invoke() {
      Context context = this.activity;
      NativeAudioBridge bridge = NativeAudioBridge.instance;
      Context applicationContext = context.getApplicationContext();
      Map result;
      // The bridge lock serialises prepares, so two callers cannot both replace the engine.
      synchronized (bridge) {
         if (NativeAudioBridge.nativeLoaded) {
            // A blank path is rejected before the old engine is touched, so that engine stays in
            // place.
            if (StringsKt.isBlank(assetPath)) {
               return MapsKt.mapOf(new Pair("prepared", Boolean.FALSE), new Pair("error", "missingAssetPath"));
            }
            NativeAudioDecoder previous = NativeAudioBridge.engine;
            if (previous != null) {
               // Shutdown errors from the old engine are swallowed, so they cannot stop the new
               // prepare.
               try {
                  previous.shutdown();
               } catch (Exception ignored) {
               }
            }
            // The engine is cleared before the replacement is built, so a failed prepare leaves no
            // shut-down engine on the bridge.
            NativeAudioBridge.engine = null;
            Context appContext = applicationContext.getApplicationContext();
            NativeAudioDecoder engine = new NativeAudioDecoder(appContext, assetPath);
            Map prepared;
            try {
               AudioResultHolder holder = new AudioResultHolder();
               engine.commandQueue.put(new PrepareCommand(holder));
               // This blocks until the holder gets an answer. The map is copied into a mutable one
               // so the two extra keys can be added, and a failure from await lands in the catch
               // below.
               prepared = MapsKt.toMutableMap((Map) AudioResultHolder.await(holder));
               prepared.put("prepared", Boolean.TRUE);
               prepared.put("productionAudioBackend", "native_oboe_experimental");
               // The engine is set only after a successful prepare, so after a failure it
               // stays null.
               NativeAudioBridge.engine = engine;
            } catch (Throwable e) {
               try {
                  engine.shutdown();
               } catch (Exception ignored) {
               }
               String message = e.getMessage();
               // When the exception has no message, its simple class name is reported instead.
               String error = message == null ? e.getClass().getSimpleName() : message;
               prepared = MapsKt.mapOf(new Pair("prepared", Boolean.FALSE), new Pair("error", error));
            }
            return prepared;
         }
         // This point is reached only when the native library is not loaded.
         result = MapsKt.mapOf(new Pair("prepared", Boolean.FALSE), new Pair("error", "nativeLibraryUnavailable"));
      }
      return result;
   }
}
