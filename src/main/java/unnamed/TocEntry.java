package unnamed;

/** One navPoint of an EPUB's toc.ncx as EpubBook reads it. */
public class TocEntry {
    /**
     * Fields start as null, false and 0 until EpubBook fills them.
     */
    public String title;
    public String href;
    public String direction;
    public boolean enabled;
    public int elementIndex;
    public int elementIndexOfTotal;
}
