// Player-engine stand-in (media3's type under its shrunk name; no engine is rebuilt): called members only.
package T;

public interface k0_2 {
    Q_2 A();

    void B(M.U_2 timeline);

    void D(n0_2 configuration, M.q_2[] formats, f0.V_2 stream, boolean joining, boolean mayRender, long startPositionUs, long offsetUs, f0.D_2 mediaPeriodId);

    m0_2 E();

    boolean b();

    boolean c();

    int d();

    void f();

    boolean g();

    String getName();

    void h(int index, U.l_2 playerId, P.t clock);

    void k(M.q_2[] formats, f0.V_2 stream, long startPositionUs, long offsetUs, f0.D_2 mediaPeriodId);

    /** Renders at positionUs; elapsedRealtimeUs is when the tick started. */
    void l(long positionUs, long elapsedRealtimeUs);

    void n(int messageType, Object payload) throws m_2;

    void o();

    f0.V_2 p();

    int q();

    void reset();

    void s();

    void start();

    void u();

    long v();

    void w(long positionUs);

    boolean x();
}
