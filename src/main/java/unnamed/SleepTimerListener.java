package unnamed;

/** Receives the sleep timer choice in minutes: 0 off, -1 until the end of the chapter. */
public interface SleepTimerListener {
    /**
     * 0 and -1 are flags, not durations; other values count minutes.
     */
    void setSleepTimer(int minutes);
}
