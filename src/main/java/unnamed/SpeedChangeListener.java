package unnamed;

/** Receives the playback speed chosen in PlaybackSpeedDialog. */
public interface SpeedChangeListener {
    /**
     * speed is one of PlaybackSpeedDialog.SPEEDS.
     */
    void setPlaybackSpeed(float speed);
}
