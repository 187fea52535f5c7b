/*
 * A renderer that produces nothing and only tracks playback position. Each call to l() compares
 * the position with the last one. After the position has repeated at least three times and then
 * changes, a broadcast check is posted on the owner's handler. D() moves state from 0 to 1,
 * start() from 1 to 2, f() from 2 back to 1 and o() from 1 to 0, each passing the expected prior
 * state to P.a_2.h.
 */
package app.player;

import M.U_2;
import M.q_2;

import P.t;

import T.Q_2;
import T.k0_2;
import T.m0_2;
import T.n0_2;

import U.l_2;

import f0.D_2;
import f0.V_2;

public final class ObserverRenderer implements k0_2, m0_2 {
    public final AudioPlayer owner;
    public int state;
    public V_2 stream;
    public long lastPosition;
    public int sameCount;
    public boolean streamEnded;

    public ObserverRenderer(AudioPlayer owner) {
        this.owner = owner;
        this.lastPosition = 0;
        this.sameCount = 0;
    }

    @Override
    public final Q_2 A() {
        return null;
    }

    @Override
    public final void B(U_2 u_) {
    }

    @Override
    public final void D(n0_2 configuration, q_2[] streams, V_2 stream, boolean joining, boolean mayRender, long startPositionUs, long offsetUs, D_2 mediaPeriodId) {
        P.a_2.h(this.state == 0);
        this.state = 1;
        k(streams, stream, startPositionUs, offsetUs, mediaPeriodId);
    }

    @Override
    public final m0_2 E() {
        return this;
    }

    @Override
    public final int a(q_2 format) {
        return m0_2.z(0, 0, 0, 0);
    }

    @Override
    public final boolean b() {
        return true;
    }

    @Override
    public final boolean c() {
        return true;
    }

    @Override
    public final int d() {
        return -2;
    }

    @Override
    public final void f() {
        P.a_2.h(this.state == 2);
        this.state = 1;
    }

    @Override
    public final boolean g() {
        return true;
    }

    @Override
    public final java.lang.String getName() {
        return "ObserverRenderer";
    }

    @Override
    public final void h(int messageType, l_2 payload, t unused) {
    }

    @Override
    public final int j() {
        return 0;
    }

    @Override
    public final void k(q_2[] streams, V_2 stream, long startPositionUs, long offsetUs, D_2 mediaPeriodId) {
        // A new stream is checked against the ended flag set by s(). Both w() and o() clear that
        // flag.
        P.a_2.h(!this.streamEnded);
        this.stream = stream;
    }

    @Override
    public final void l(long position, long bufferedPosition) {
        // Count repeated positions; once the position moves again after a stall, notify the owner.
        if (position == this.lastPosition) {
            // For example, positions 5, 5, 5, 5, 6 raise sameCount to 3, so the move to 6 posts
            // kind 0. Only two repeats would post nothing.
            this.sameCount++;
        } else {
            if (this.sameCount >= 3) {
                this.owner.handler.post(new DispatchRunnable(0, this));
            }
            this.sameCount = 0;
        }
        this.lastPosition = position;
    }

    @Override
    public final void n(int messageType, java.lang.Object payload) {
    }

    @Override
    public final void o() {
        P.a_2.h(this.state == 1);
        this.state = 0;
        this.stream = null;
        this.streamEnded = false;
    }

    @Override
    public final V_2 p() {
        return this.stream;
    }

    @Override
    public final int q() {
        return this.state;
    }

    @Override
    public final void reset() {
        P.a_2.h(this.state == 0);
    }

    @Override
    public final void s() {
        this.streamEnded = true;
    }

    @Override
    public final void start() {
        P.a_2.h(this.state == 1);
        this.state = 2;
    }

    @Override
    public final void u() {
    }

    @Override
    public final long v() {
        return Long.MIN_VALUE;
    }

    @Override
    public final void w(long positionUs) {
        this.streamEnded = false;
    }

    @Override
    public final boolean x() {
        return this.streamEnded;
    }
}
