package unnamed;

/**
 * What the sleep timer sheet binds to: the chosen minutes go to the player screen.
 */
public class SleepTimerViewModel {
    public final SleepTimerListener listener;

    public SleepTimerViewModel(SleepTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Minutes pass through unchanged, 0 and -1 included.
     */
    public void setTimer(int minutes) {
        listener.setSleepTimer(minutes);
    }
}
