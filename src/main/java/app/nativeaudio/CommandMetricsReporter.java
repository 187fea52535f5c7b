/*
 * Turns event maps, passed in as a Kotlin one-argument function, into counter updates on the
 * background service's shared diagnostics session. Events that arrive while no session exists, or
 * while its status is not "active", change nothing. The function always returns Unit.
 */
package app.nativeaudio;

import com.alvivel.carryingfire.AndroidTorchBackgroundService;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Counts torch command events while a diagnostics session is active.
public final class CommandMetricsReporter implements Function1 {
  @Override
  public final Object invoke(final Object value) {
    final Map event = (Map) value;
    final TorchDiagnostics session = AndroidTorchBackgroundService.session;
    if (session != null && Intrinsics.areEqual(session.status, "active")) {
      // Any phase other than "received", including a missing phase key, is counted as a
      // completion.
      if (Intrinsics.areEqual(event.get("phase"), "received")) {
        session.increment("commandsReceived");
        // Only Boolean.TRUE counts as an "on" command; false, null or any non-Boolean value counts
        // as "off".
        session.increment(Intrinsics.areEqual(event.get("enabled"), Boolean.TRUE) ? "onReceived" : "offReceived");
      } else {
        session.increment("commandsCompleted");
        // An error is counted only when the "error" key maps to a non-null value.
        if (event.get("error") != null) {
          session.increment("errors");
        }
      }
    }
    return Unit.INSTANCE;
  }
}
