package unnamed;

import org.jsoup.nodes.Document;

/** One page (HTML file) of an EPUB's spine as EpubBook reads it; the parsed document is cached. */
public class SpineItem {
    public String fileName;
    public String html;
    public int elementCount;
    public int pageCount;
    /**
     * Null until set; once set, holds the parse of html.
     */
    public Document document;
}
