package unnamed;

/** The chapter the older MediaPlayerService has loaded; -1 when none. */
public final class ChapterTracker {
    /**
     * Static and writable from anywhere. -1 means no chapter is loaded.
     */
    public static int activeChapterId = -1;
}
