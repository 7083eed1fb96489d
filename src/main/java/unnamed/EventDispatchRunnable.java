/*
 * Runnable that captures a service object, two state objects, a time and a flag. When run, it
 * makes three calls on that service in a fixed order, passing the first state to each.
 */
package unnamed;

import com.google.android.gms.measurement.internal.e;
import com.google.android.gms.measurement.internal.zzje;

public final class EventDispatchRunnable implements Runnable {
    public final zzje state;
    public final long time;
    public final boolean flag;
    public final zzje otherState;
    public final e service;

    public EventDispatchRunnable(e service, zzje state, long time, boolean flag, zzje otherState) {
        this.state = state;
        this.time = time;
        this.flag = flag;
        this.otherState = otherState;
        this.service = service;
    }

    @Override
    public final void run() {
       this.service.P(this.state);
       // The fourth argument is always false; only the captured flag varies.
       e.T(this.service, this.state, this.time, false, this.flag);
       e.U(this.service, this.state, this.otherState);
    }
}
