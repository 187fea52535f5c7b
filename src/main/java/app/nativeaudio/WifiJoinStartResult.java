/*
 * Immutable pair of a start outcome and an optional message. Equality compares the enum outcome by
 * reference and the message with a null-aware check.
 */
package app.nativeaudio;

import kotlin.jvm.internal.Intrinsics;

public final class WifiJoinStartResult {
   public final StartOutcome outcome;
   public final String message;

   public WifiJoinStartResult(StartOutcome outcome, String message) {
      this.outcome = outcome;
      this.message = message;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WifiJoinStartResult)) {
         return false;
      } else {
         WifiJoinStartResult result = (WifiJoinStartResult) other;
         if (this.outcome != result.outcome) {
            return false;
         } else if (!Intrinsics.areEqual(this.message, result.message)) {
            return false;
         } else {
            return true;
         }
      }
   }

   @Override
   public final int hashCode() {
      // The hash is outcome hash times 31 plus the message hash, and a null message adds 0. Enum
      // hashes are identity-based, so the value can differ between runs.
      int outcomeHash = this.outcome.hashCode() * 31;
      String message = this.message;
      return outcomeHash + (message == null ? 0 : message.hashCode());
   }

   @Override
   public final String toString() {
      return "LegacyWifiJoinStartResult(outcome=" + this.outcome + ", message=" + this.message + ")";
   }
}
