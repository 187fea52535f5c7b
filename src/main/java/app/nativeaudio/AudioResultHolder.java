package app.nativeaudio;

import java.util.concurrent.CountDownLatch;

/**
 * The decoder thread completes it once, with a result or an error, and counts the latch down.
 */
public final class AudioResultHolder {
   public volatile Object result;
   public volatile Throwable error;
   public final CountDownLatch latch = new CountDownLatch(1);

   /**
    * Waits for the decoder, then returns its result or throws its error.
    */
   public static Object await(AudioResultHolder holder) throws InterruptedException {
      holder.latch.await();
      if (holder.error != null) {
         AudioResultHolder.<RuntimeException>rethrow(holder.error);
      }
      return holder.result;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> void rethrow(Throwable error) throws T {
      throw (T) error;
   }
}
