/*
 * Runs one deferred action on a handler or view, chosen by kind, against a target whose type that
 * kind's case expects. If the target does not match the case's cast, run() throws
 * ClassCastException. Three cases re-post this same instance: the player watcher, the list scroll
 * step and the service heartbeat. Each keeps running until a condition in its case stops posting
 * it. Any kind outside 0 to 8 reaches the service heartbeat.
 */
package app.player;

import T.E_2;

import Z0.t;

import app.nativeaudio.ElapsedRealtimeNanosSupplier;
import app.nativeaudio.TorchDiagnostics;

import com.alvivel.carryingfire.AndroidTorchBackgroundService;

import i.C_2;
import i.j_2;
import i.m_2;

import j0.l_2;

import y.x_2;

/**
 * Both fields are final, so when a case re-posts this instance every later run uses the same kind
 * and target.
 */
public final class ActionRunnable implements java.lang.Runnable {
    public final int kind;
    public final java.lang.Object target;

    public ActionRunnable(int kind, java.lang.Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        long zero = 0;
        java.lang.Object target = this.target;
        switch (kind) {
            case 0: {
                // Re-arm the watcher with a delay that depends on the player state.
                AudioPlayer host = (AudioPlayer) target;
                android.os.Handler handler = host.handler;
                E_2 player = host.player;
                // With no player nothing is posted, so the watch loop ends here for good.
                if (player != null) {
                    // Broadcasts only when player.m() no longer equals the host's stored
                    // bufferedPosition.
                    if (player.m() != host.bufferedPosition) {
                        host.broadcastPlaybackEvent();
                    }
                    // Sets the poll interval from the state value. Value 2 re-posts after 200 ms.
                    // Value 3 re-posts after 500 ms when player.x() is true, or after 1000 ms when
                    // it is false. Any other value posts nothing, which stops the loop.
                    int state = host.player.y();
                    if (state != 2) {
                        if (state == 3) {
                            if (host.player.x()) {
                                handler.postDelayed(this, 500);
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
                return;
            }
            case 1: {
                D.f_2 host = (D.f_2) target;
                C_2 view = host.c;
                D.a_2 scroll = host.a;
                // Works only while host.o is set. The else branch below clears it, which ends the
                // per-frame loop.
                if (host.o) {
                    // Runs once per start because host.m is cleared here. It seeds the timing
                    // fields that the delta step reads, and the f == 0 check below guards against
                    // reading them unseeded.
                    if (host.m) {
                        host.m = false;
                        long eventTime = scroll.e = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
                        scroll.g = -1L;
                        scroll.f = eventTime;
                        scroll.h = 0.5f;
                    }
                    // Continues while g is not positive or the current time has not passed g + i,
                    // and host.e() agrees. Otherwise host.o is cleared and nothing is re-posted.
                    if ((scroll.g <= 0L || android.view.animation.AnimationUtils.currentAnimationTimeMillis() <= scroll.g + scroll.i) && host.e()) {
                        // When host.n is set, one MotionEvent with action 3 (ACTION_CANCEL) is
                        // delivered to the view before scrolling begins. The event is recycled
                        // afterwards so it goes back to the pool.
                        if (host.n) {
                            host.n = false;
                            long uptimeMillis;
                            android.view.MotionEvent event = android.view.MotionEvent.obtain(uptimeMillis = android.os.SystemClock.uptimeMillis(), uptimeMillis, 3, 0.0f, 0.0f, 0);
                            view.onTouchEvent(event);
                            event.recycle();
                        }
                        if (scroll.f == 0L) {
                            throw new java.lang.RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long currentAnimationTimeMillis = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
                        float fraction = scroll.a(currentAnimationTimeMillis);
                        long elapsed = currentAnimationTimeMillis - scroll.f;
                        // f moves to the current time, so the next frame measures only its own
                        // elapsed time.
                        scroll.f = currentAnimationTimeMillis;
                        // Scales elapsed ms by 4f(1−f), which is 0 at fraction 0 and 1 and peaks
                        // at 1 when fraction is 0.5, then by scroll.d. For example, 16 ms,
                        // fraction 0.5 and d = 10 give (int)(16 × 1 × 10) = 160. The cast
                        // truncates toward zero.
                        int delta = (int) (elapsed * (fraction * 4.0f + -4.0f * fraction * fraction) * scroll.d);
                        host.q.scrollListBy(delta);
                        java.lang.reflect.Field field = x_2.a;
                        // Posting on the next animation frame repeats this step until the
                        // condition above fails.
                        view.postOnAnimation(this);
                    } else {
                        host.o = false;
                    }
                }
                return;
            }
            case 2: {
                Z0.f_2 host = (Z0.f_2) target;
                android.animation.ValueAnimator animator = host.u;
                int phase = host.v;
                // Only phases 1 and 2 go on, and phase 1 first cancels the running animator. Both
                // then move to phase 3 and animate from the current animated value down to 0 over
                // 500 ms.
                if (phase != 1) {
                    if (phase != 2) {
                        return;
                    }
                } else {
                    animator.cancel();
                }
                host.v = 3;
                animator.setFloatValues((java.lang.Float) animator.getAnimatedValue(), 0.0f);
                animator.setDuration(500);
                animator.start();
                return;
            }
            case 3: {
                t itemAnimator = ((androidx.recyclerview.widget.RecyclerView) target).O;
                if (itemAnimator != null) {
                    Z0.b_2 queues = (Z0.b_2) itemAnimator;
                    java.util.ArrayList pending0 = queues.e;
                    java.util.ArrayList groups0 = queues.i;
                    java.util.ArrayList groups2 = queues.k;
                    java.util.ArrayList groups1 = queues.j;
                    // The four emptiness flags are read before any list is cleared, so every later
                    // branch tests the lists as they were on entry.
                    boolean empty = pending0.isEmpty();
                    java.util.ArrayList pending1 = queues.g;
                    boolean empty1 = pending1.isEmpty();
                    java.util.ArrayList pending2 = queues.h;
                    boolean empty2 = pending2.isEmpty();
                    java.util.ArrayList pending3 = queues.f;
                    boolean empty3 = pending3.isEmpty();
                    // Returns at once when the pending lists e, g, h and f are all empty.
                    if (empty && empty1 && empty3 && empty2) {
                        return;
                    }
                    java.util.Iterator iterator = pending0.iterator();
                    if (iterator.hasNext()) {
                        iterator.next().getClass();
                        throw new java.lang.ClassCastException();
                    }
                    pending0.clear();
                    // Each non-empty pending list among g, h and f is copied into a new list,
                    // which is appended to its group list (j, k and i in turn). The pending list
                    // is then cleared before its items are visited.
                    if (!empty1) {
                        java.util.ArrayList list = new java.util.ArrayList();
                        list.addAll(pending1);
                        groups1.add(list);
                        pending1.clear();
                        if (!empty) {
                            G1.k_2.k(list.get(0));
                            throw null;
                        }
                        java.util.Iterator iterator1 = list.iterator();
                        if (iterator1.hasNext()) {
                            G1.k_2.k(iterator1.next());
                            throw null;
                        }
                        list.clear();
                        groups1.remove(list);
                    }
                    if (!empty2) {
                        java.util.ArrayList list = new java.util.ArrayList();
                        list.addAll(pending2);
                        groups2.add(list);
                        pending2.clear();
                        if (!empty) {
                            G1.k_2.k(list.get(0));
                            throw null;
                        }
                        if (list.size() > 0) {
                            G1.k_2.k(list.get(0));
                            throw null;
                        }
                        list.clear();
                        groups2.remove(list);
                    }
                    if (!empty3) {
                        java.util.ArrayList list = new java.util.ArrayList();
                        list.addAll(pending3);
                        groups0.add(list);
                        pending3.clear();
                        if (!empty || !empty1 || !empty2) {
                            java.lang.Math.max(!empty1 ? queues.c : 0L, !empty2 ? queues.d : zero);
                            list.get(0).getClass();
                            throw new java.lang.ClassCastException();
                        }
                        java.util.Iterator iterator1 = list.iterator();
                        if (iterator1.hasNext()) {
                            iterator1.next().getClass();
                            throw new java.lang.ClassCastException();
                        }
                        list.clear();
                        groups0.remove(list);
                    }
                }
                return;
            }
            case 4: {
                ((androidx.recyclerview.widget.StaggeredGridLayoutManager) target).J();
                return;
            }
            case 5: {
                C_2 view = (C_2) target;
                view.x = null;
                view.drawableStateChanged();
                return;
            }
            // Each link from toolbar to menu view to presenter may be null, and the call is
            // skipped at the first null.
            case 6: {
                androidx.appcompat.widget.ActionMenuView menuView = ((androidx.appcompat.widget.Toolbar) target).l;
                if (menuView != null) {
                    j_2 presenter = menuView.D;
                    if (presenter != null) {
                        presenter.j();
                    }
                }
                return;
            }
            case 7: {
                ((l_2) target).d();
                return;
            }
            case 8: {
                java.lang.Object registry = ((m_2) target).m;
                return;
            }
            default: {
                // Heartbeat while the service runs; stops once the deadline passes or the wake lock is gone.
                AndroidTorchBackgroundService service = (AndroidTorchBackgroundService) target;
                // A stopping service leaves the loop without posting again and without calling
                // stopTorch.
                if (service.stopping) {
                    return;
                }
                // The heartbeat goes on only while elapsedRealtime is before the deadline and a
                // wake lock exists and is held. Every other case falls through to stopTorch with
                // the reason deadlineOrWakeLockLost.
                if (android.os.SystemClock.elapsedRealtime() < service.deadline) {
                    android.os.PowerManager.WakeLock wakeLock = service.wakeLock;
                    if (wakeLock != null && wakeLock.isHeld()) {
                        TorchDiagnostics session = com.alvivel.carryingfire.AndroidTorchBackgroundService.session;
                        // A null session skips recording, but the heartbeat still re-posts.
                        if (session != null) {
                            long nowNs = ((java.lang.Number) ElapsedRealtimeNanosSupplier.INSTANCE.invoke()).longValue();
                            java.lang.Number last = session.lastHeartbeat;
                            if (last != null) {
                                long lastNs = last.longValue();
                                // Gaps are recorded from the second beat onward, since the first
                                // beat has no earlier timestamp. For example, beats at 1.0 s and
                                // 2.3 s give a gap of 1.3e9 ns, which is kept only if it is larger
                                // than the stored one.
                                session.largestHeartbeatGapNs = java.lang.Math.max(session.largestHeartbeatGapNs, nowNs - lastNs);
                            }
                            session.lastHeartbeat = nowNs;
                            session.increment("nativeHeartbeats");
                        }
                        // Re-posts this instance on the service handler every 1000 ms.
                        service.handler.postDelayed(this, 1000);
                        return;
                    }
                }
                service.stopTorch("deadlineOrWakeLockLost", true);
                return;
            }
        }
    }

    /**
     * Builds the kind-8 action for the given target. The int argument is never read.
     */
    public ActionRunnable(m_2 registry, int unused) {
        this.kind = 8;
        this.target = registry;
    }
}
