/*
 * Abstract value type pairing a creation timestamp with a page and an anchor; the factory returns
 * a ReadingPositionImpl.
 */
package unnamed;

public abstract class ReadingPosition {
    public static ReadingPosition of(long creationTime, ReadingPage page, ReadingAnchor anchor) {
        return new ReadingPositionImpl(creationTime, page, anchor);
    }

    public abstract long getTimestamp();

    public abstract ReadingPage getPage();

    public abstract ReadingAnchor getAnchor();
}
