/*
 * A time interpolator that forwards every query to one of two engines. One is a
 * CubicBezierInterpolator set up by config. The other is a KeyframeInterpolator created lazily by
 * springConfig.
 */
package unnamed;

public class MotionInterpolator extends BaseTimeInterpolator {
    public KeyframeInterpolator secondary;
    public CubicBezierInterpolator primary = new CubicBezierInterpolator();
    /**
     * The active delegate starts as primary. After that it is whichever config method ran last,
     * and every query forwards to it.
     */
    public TimedInterpolator current = primary;

    @Override
    public float getVelocity() {
        return this.current.getVelocity();
    }

    public void config(float currentPos, float destination, float currentVelocity, float maxTime, float maxAcceleration, float maxVelocity) {
        // current is switched before configuring, so later queries read primary even if
        // springConfig ran earlier.
        this.current = this.primary;
        this.primary.configure(currentPos, destination, currentVelocity, maxTime, maxAcceleration, maxVelocity);
    }

    public boolean isFinished() {
        return this.current.isFinished();
    }

    @Override
    public float getInterpolation(float f) {
        return this.current.getInterpolation(f);
    }

    public void springConfig(float currentPos, float destination, float currentVelocity, float mass, float stiffness, float damping, float stopThreshold, int boundaryMode) {
        // secondary is built on the first springConfig call and reused, reconfigured, on later
        // calls.
        if (this.secondary == null) {
            this.secondary = new KeyframeInterpolator();
        }
        this.current = this.secondary;
        this.secondary.configure(currentPos, destination, currentVelocity, mass, stiffness, damping, stopThreshold, boundaryMode);
    }
}
