/*
 * Gives each runnable a new thread with default settings, and every thread carries the same fixed
 * name.
 */
package app.nativeaudio;

import java.util.concurrent.ThreadFactory;

public final class ControlThreadFactory implements ThreadFactory {
   @Override
   public final Thread newThread(Runnable runnable) {
      return new Thread(runnable, "ctf-native-audio-control");
   }
}
