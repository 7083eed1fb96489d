package unnamed;

public class MotionInterpolator extends BaseTimeInterpolator {
    public KeyframeInterpolator secondary;
    public CubicBezierInterpolator primary = new CubicBezierInterpolator();
    /**
     * The active delegate starts as primary. After that it is whichever configure method ran last,
     * and every query forwards to it.
     */
    public TimedInterpolator current = primary;

    @Override
    public float getVelocity() {
        return this.current.getVelocity();
    }

    public void configurePrimary(float f, float f2, float f3, float f4, float f5, float f6) {
        CubicBezierInterpolator cubicBezierInterpolator = this.primary;
        this.current = cubicBezierInterpolator;
        cubicBezierInterpolator.configure(f, f2, f3, f4, f5, f6);
    }

    public boolean isFinished() {
        return this.current.isFinished();
    }

    @Override
    public float getInterpolation(float f) {
        return this.current.getInterpolation(f);
    }

    public void configureSecondary(float f, float f2, float f3, float f4, float f5, float f6, float f7, int i) {
        // Created on first use and reused afterwards, so later calls reconfigure the same
        // instance.
        if (this.secondary == null) {
            this.secondary = new KeyframeInterpolator();
        }
        KeyframeInterpolator keyframeInterpolator = this.secondary;
        this.current = keyframeInterpolator;
        keyframeInterpolator.configure(f, f2, f3, f4, f5, f6, f7, i);
    }
}
