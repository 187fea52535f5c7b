package app.player;

import java.util.concurrent.atomic.AtomicReference;

public final class SubscriptionHolder implements R1.g_2 {
    public R1.h_2 subscription;

    public SubscriptionHolder(R1.f_2 source, String topic) {
        new R1.j_2(source, topic, 0).c(new StreamListener(0, this));
    }

    /**
     * Does nothing before a subscription is set. Because of getAndSet, a second call never sends
     * another message.
     */
    public final void a() {
        R1.h_2 current = subscription;
        if (current != null) {
            NativeAudioApp holder = current.b;
            // Only the sink that is still the active one sends the end-of-stream message.
            if (!current.a.getAndSet(true) && ((AtomicReference) holder.connection).get() == current) {
                R1.j_2 channel = (R1.j_2) holder.owner;
                channel.a.b(channel.b, null);
            }
        }
    }
}
