/*
 * Loads an encrypted EPUB-style archive into shared static state for a reader: the constructor
 * resets the page and table-of-contents lists, loads the paging and scrolling HTML templates and
 * inserts a synthetic cover page at index 0. loadArchive reads and decrypts the book file, then
 * extractArchive walks the zip, writing images under bookDirectory, parsing content.opf into page
 * entries and toc.ncx into TOC entries, and finally attaching each page's HTML. The static helpers
 * read that shared state to map page names and element indexes to positions, titles and body
 * markup, parsing a page into a Jsoup document only when first needed. Because the state is
 * static, each new instance replaces what a previous book left there.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.veltaren.data.BookData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EpubBook {

    /**
     * Root folder for extracted files; images go into its images subfolder, which the cover page
     * refers to as images/book-cover.jpg.
     */
    public static String bookDirectory;

    public static String pagingTemplate;

    public static String scrollingTemplate;

    /**
     * Shared page list: the constructor puts the cover at index 0, and parseOpfManifest appends
     * the manifest's HTML items after it in manifest order.
     */
    public static List<SpineItem> pages = new ArrayList<>();

    public static int lastPageIndex;

    public static int currentPageIndex;

    public static int previousPageIndex;

    public static int currentPageIndexInit = 1;

    public static int elementTotal;

    // element to show when the page at goToElementPosition loads (-1: none)
    public static int goToElementIndex = -1;

    public static int goToElementPosition = -1;

    /**
     * Replaced by each constructor; FileName, EbookId and TotalPage are read from it for
     * decryption and position scaling.
     */
    public static BookData bookData = new BookData();

    public Context context;

    public String epubFolder;

    /**
     * Concatenated with the book id, deviceKeyPart and AppConfig.getKeyString() to form the string
     * that decrypts the stored key.
     */
    public String userKeyPart;

    public String deviceKeyPart;

    /**
     * Filled by parseNcx with one entry per top-level navPoint and searched by findTocTitle.
     */
    public static List<TocEntry> tocEntries = new ArrayList<>();

    /**
     * Element total for the whole book as given by content.opf; -1 until then, and the divisor in
     * getPagePosition.
     */
    public static int totalElementCount;

    /**
     * The static lists are replaced here so a previously opened book's pages and TOC are dropped;
     * the cover is added after the reset so it ends up at index 0 before extractArchive appends
     * manifest pages.
     */
    public EpubBook(
            Context context, BookData bookData, String bookDirectory,
            String epubFolder, String userKeyPart, String deviceKeyPart,
            int lastVisitedPageIndex
    ) {
        this.context = context;
        EpubBook.bookData = bookData;
        EpubBook.bookDirectory = bookDirectory;
        this.epubFolder = epubFolder;
        this.userKeyPart = userKeyPart;
        this.deviceKeyPart = deviceKeyPart;
        pages = new ArrayList<>();
        tocEntries = new ArrayList<>();
        // Page indexes start at -1, meaning no page has been shown yet.
        currentPageIndex = -1;
        previousPageIndex = -1;
        lastPageIndex = -1;
        totalElementCount = -1;
        pagingTemplate = AppConfig.readAsset(
                this.context,
                "html/epubreaderpaging.html"
        );
        scrollingTemplate = AppConfig.readAsset(
                this.context,
                "html/epubreaderscrolling.html"
        );
        addCoverPage();
    }

    // mirrors the index when pages are laid out right to left
    public static int resolvePageIndex(int pageIndex, boolean isRightToLeft) {
        int result = pageIndex;
        if (isRightToLeft) {
            // Example: with 5 pages, index 0 maps to 4 and index 4 to 0.
            result = pages.size() - 1 - pageIndex;
        }
        return result;
    }

    /**
     * Adds the element counts of all pages before the first one whose file name starts with
     * pageName, plus elementIndex, then scales that offset to bookData.TotalPage. Example: counts
     * 1, 40, 60, the third page and elementIndex 10 give 51; with TotalPage 200 and
     * totalElementCount 101 the result is 51*200/101 = 100. It is a prefix match, so the first
     * listed page that matches wins; with no match the offset is the whole book, and a zero
     * divisor throws and returns 0.
     */
    public static int getPagePosition(int elementIndex, String pageName) {
        try {
            int position = 0;
            for (SpineItem page : pages) {
                if (page.fileName.startsWith(pageName)) {
                    position += elementIndex;
                    break;
                } else {
                    position += page.elementCount;
                }
            }
            // Multiplies before dividing so integer division truncates only once, at the end.
            return position * bookData.TotalPage / totalElementCount;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String getPageBody(int index) {
        try {
            // The opening tag must sit on one line because . does not match line breaks, while
            // (\s|\S)* crosses lines greedily, so group 2 runs to the last </body>.
            Pattern pattern = Pattern.compile("(<body.*>)((\\s|\\S)*)(</body>)");
            Matcher matcher = pattern.matcher(
                    (pages.get(index)).html
            );
            if (matcher.find()) {
                return matcher.group(2);
            }
            int start = pages.get(index).html.indexOf("<body>");
            String temp = pages.get(index).html.substring(start + 6);
            int end = temp.indexOf("</body>");
            return temp.substring(0, end - 2);
        } catch (Exception ex) {
            // Any exception, such as an index outside pages or a page with null html, returns this
            // fixed paragraph with id k0 in place of the page body.
            return
                    "<p id=\"k0\">\u0645\u0634\u06a9\u0644\u06cc \u062f\u0631 \u0646\u0645\u0627\u06cc\u0634 \u06a9\u062a\u0627\u0628 \u067e\u06cc\u0634 \u0622\u0645\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u062c\u0647\u062a \u0631\u0641\u0639 \u0645\u0634\u06a9\u0644 \u0628\u0647 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0646\u0645\u0648\u0646\u0647 \u0645\u0631\u0627\u062c\u0639\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f.</p>";
        }
    }

    /**
     * Includes the cover's count of 1; if an exception is thrown part way, the partial sum is
     * returned.
     */
    public static int sumPageElements() {
        int sum = 0;
        try {
            for (int i = 0; i < pages.size(); ++i) {
                sum += pages.get(i).elementCount;
            }
            return sum;
        } catch (Exception ex) {
            return sum;
        }
    }

    /**
     * Returns the title of the first TOC entry whose href starts with pageName, or an empty string
     * when none matches; an anchor after the file name does not stop the prefix match.
     */
    public static String findTocTitle(String pageName) {
        try {
            for (TocEntry t : tocEntries) {
                if (t.href.startsWith(pageName)) {
                    return t.title;
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Lowercases and strips .html before .htm; the other order would leave a stray l, e.g.
     * Ch01.HTML becomes ch01 here but ch01l the other way. replace removes every occurrence, not
     * only the suffix, and an out-of-range index gives an empty string.
     */
    public static String getPageName(int index) {
        try {
            return pages.get(index).fileName.toLowerCase().replace(
                    ".html",
                    ""
            ).replace(".htm", "");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Parses a page into a Jsoup document once and caches it on the page so later calls reuse it;
     * an empty list and indexes outside it are ignored, and failures are logged rather than
     * thrown.
     */
    public static void prepareDocument(int index, Context context) {
        try {
            if (pages.size() != 0) {
                if (index < 0 || index > pages.size() - 1) {
                    return;
                }
                if (pages.get(index).document == null) {
                    Document document = Jsoup.parse((pages.get(index)).html);
                    // Meta tags are removed before caching, so the cached document never contains
                    // them.
                    ArrayList metas = document.getElementsByTag("meta");
                    for (Object m : metas) {
                        ((Element) m).remove();
                    }
                    pages.get(index).document = document;
                }
            }
        } catch (Exception ex) {
            AppConfig.logError(context, "EpubReader:shd31", ex);
        }
    }

    /**
     * Reads the book file named by bookData.FileName from epubFolder, decrypts encryptedKey with
     * the book id, both key parts and AppConfig's key string, and uses the result to decrypt the
     * whole file. Any failure returns null, which loadArchive passes on to extractArchive, turning
     * it into a failed load.
     */
    public final byte[] readDecryptedFile(String encryptedKey) {
        try {
            byte[] data;
            File epubFolder = new File(this.epubFolder);
            data = readFileBytes(
                    new File(
                            epubFolder,
                            bookData.FileName
                    )
            );
            BookDecryptor decryptor = new BookDecryptor(
                    AppConfig.decrypt(
                            encryptedKey,
                            (bookData.EbookId
                                    + userKeyPart + deviceKeyPart)
                                    + AppConfig.getKeyString()
                    )
            );
            return decryptor.decrypt(data);
        } catch (Exception ex) {
            return null;
        }
    }

    public boolean loadArchive(String encryptedKey) {
        byte[] bytes = readDecryptedFile(encryptedKey);
        return extractArchive(bytes);
    }

    /**
     * Builds a one-element page named 0000.htm with fixed HTML whose image source is the relative
     * path images/book-cover.jpg; extractArchive fills HTML only from index 1, so this markup is
     * kept.
     */
    public final void addCoverPage() {
        SpineItem cover = new SpineItem();
        cover.html = "<html><head></head>\r\n<body>\r\n<p id=\"k0\" name=\"cover\"><img style=\"width:100%;margin:auto;position:absolute;top:0;left:0;bottom:0;right:0;\" src=\"images/book-cover.jpg\" /></p>\r\n</body>\r\n</html>";
        cover.fileName = "0000.htm";
        cover.elementCount = 1;
        cover.pageCount = 1;
        pages.add(cover);
    }

    /**
     * Builds one TOC entry from a navPoint's child elements: the navLabel text, with line breaks
     * removed and trimmed, gives the title and its direction, and content's src gives the href.
     * For elementIndex 0 or 1 the anchor is dropped, so src ch2.html#k15 becomes ch2.html, while
     * elementIndex 5 keeps ch2.html#k15. The entry is added even if neither child is present,
     * leaving those fields unset.
     */
    public final void parseNavPoint(
            NodeList navPointChildren, boolean isEnable, int elementIndex,
            int elementIndexOfToc
    ) {
        TocEntry entity = new TocEntry();
        entity.enabled = isEnable;
        entity.elementIndex = elementIndex;
        entity.elementIndexOfTotal = elementIndexOfToc;
        for (int i = 0; i < navPointChildren.getLength(); ++i) {
            if (navPointChildren.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (navPointChildren.item(i).getNodeName().equals("navLabel")) {
                String title = navPointChildren.item(i)
                        .getTextContent()
                        .replace("\n", "")
                        .replace("\r", "")
                        .trim();
                entity.title = title;
                if (AppConfig.containsRtlText(title)) {
                    entity.direction = "rtl";
                } else {
                    entity.direction = "ltr";
                }
            } else if (navPointChildren.item(i).getNodeName().equals("content")) {
                String srcFile = ((org.w3c.dom.Element) navPointChildren.item(i))
                        .getAttribute("src").split("#")[0];
                String srcWithAnchor = ((org.w3c.dom.Element) navPointChildren.item(i))
                        .getAttribute("src");
                if (elementIndex <= 1) {
                    entity.href = srcFile;
                } else {
                    entity.href = srcWithAnchor;
                }
            }
        }
        tocEntries.add(entity);
    }

    /**
     * Reads only navPoints directly under /ncx/navMap, so nested navPoints get no entry. isEnable
     * is true unless present and not equal to true ignoring case; elementIndex and
     * elementIndexOfTotal default to 0. A non-numeric index throws NumberFormatException, which is
     * not caught here and makes extractArchive return false, while parse errors are printed and
     * keep the entries added so far.
     */
    public final void parseNcx(byte[] ncxData) throws ParserConfigurationException {
        try {
            InputSource ncx = new InputSource(new ByteArrayInputStream(ncxData));
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(ncx);
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList navPoints = (NodeList) xPath.compile("/ncx/navMap/navPoint")
                    .evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < navPoints.getLength(); ++i) {
                NodeList navPointChildren = navPoints.item(i).getChildNodes();
                NamedNodeMap navPointAttributes = navPoints.item(i).getAttributes();
                Node isEnableNode = navPointAttributes.getNamedItem("isEnable");
                boolean isEnable = isEnableNode != null ? (isEnableNode.getNodeValue().toLowerCase().equals("true") ? true : false) : true;
                Node elementIndexNode = navPointAttributes.getNamedItem("elementIndex");
                int tocElementIndex = elementIndexNode != null ? Integer.parseInt(elementIndexNode.getNodeValue()) : 0;
                Node indexOfTotalNode = navPointAttributes.getNamedItem("elementIndexOfTotal");
                int tocIndexOfTotal = indexOfTotalNode != null ? Integer.parseInt(indexOfTotalNode.getNodeValue()) : 0;
                parseNavPoint(
                        navPointChildren,
                        isEnable,
                        tocElementIndex,
                        tocIndexOfTotal
                );
            }
        } catch (SAXException | IOException | XPathExpressionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one page per manifest item whose href ends in .htm or .html, in manifest order; the
     * suffix check is case-sensitive, so an href ending in .HTML is skipped. A missing or
     * non-numeric elements-count becomes 0. With several TotalElementsCount nodes the last one
     * wins, and a non-numeric one throws NumberFormatException out of this method.
     */
    public final void parseOpfManifest(byte[] opf) throws ParserConfigurationException {
        try {
            InputSource opfIs = new InputSource(new ByteArrayInputStream(opf));
            org.w3c.dom.Document document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(opfIs);
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) xPath.compile("/package/manifest/item")
                    .evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); ++i) {
                String itemHref = ((org.w3c.dom.Element) nodeList.item(i)).getAttribute("href");
                if (!itemHref.endsWith(".htm") && !itemHref.endsWith(".html")) {
                    continue;
                }
                SpineItem spineItem = new SpineItem();
                spineItem.fileName = itemHref;
                try {
                    spineItem.elementCount = Integer.parseInt(
                            ((org.w3c.dom.Element) nodeList.item(i))
                                    .getAttribute("elements-count")
                    );
                } catch (Exception e) {
                    spineItem.elementCount = 0;
                }
                pages.add(spineItem);
            }
            NodeList totalCountNodes = (NodeList) xPath.compile("/package/metadata/TotalElementsCount")
                    .evaluate(document, XPathConstants.NODESET);
            for (int i = 0; i < totalCountNodes.getLength(); ++i) {
                totalElementCount = Integer.parseInt(totalCountNodes.item(i).getTextContent());
            }
        } catch (SAXException | IOException | XPathExpressionException e) {
            e.printStackTrace();
        }
    }

    public final byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            long length = randomAccessFile.length();
            // The int cast keeps the value only for files under 2^31 bytes; when it changes the
            // length the file is rejected instead of being read into a truncated array, and the
            // file is closed in finally on every path.
            int output = (int) length;
            if (output != length) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] data = new byte[output];
            randomAccessFile.readFully(data);
            return data;
        } finally {
            randomAccessFile.close();
        }
    }

    // images are written to disk, HTML pages are kept in memory by entry name
    public final boolean extractArchive(byte[] fileBytes) {
        // null is what readDecryptedFile returns on failure.
        if (fileBytes == null) {
            return false;
        }
        File imageFile = new File(bookDirectory, "images");
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }

        ByteArrayInputStream decryptedInputStream = new ByteArrayInputStream(fileBytes);
        try {
            String html = null;
            ContentValues cv = new ContentValues();
            cv.put("cover", "cover");
            ZipInputStream zin = new ZipInputStream(decryptedInputStream);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                String fileName = ze.getName();
                // Lowercased with a fixed locale so matching does not depend on the device
                // language; entry names, toc and opf names and page lookup keys all use this form.
                fileName = fileName.toLowerCase(Locale.ENGLISH);
                if (fileName.endsWith(".jpg") || fileName.endsWith(".png")
                        || fileName.endsWith(".gif")) {
                    // Images are flattened to their base name in bookDirectory/images, so entries
                    // with the same name in different folders share one file; an existing file is
                    // never overwritten, and its entry data is skipped by closeEntry.
                    File oFile = new File(
                            bookDirectory,
                            "images/"
                                    + fileName.substring(
                                    fileName.lastIndexOf('/') + 1,
                                    fileName.length()
                            )
                    );
                    byte[] image;
                    if (!oFile.exists()) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = zin.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        image = baos.toByteArray();
                        try (FileOutputStream os = new FileOutputStream(oFile)) {
                            os.write(image);
                        }
                    }
                } else {
                    byte[] data;
                    // Matched by full entry name, so only copies at the archive root are parsed.
                    if (fileName.equals("toc.ncx") || fileName.equals(
                            "content.opf"
                    )) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int count;
                        byte[] buffer = new byte[1024];
                        while ((count = zin.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        data = baos.toByteArray();
                        if (fileName.equals("content.opf")) {
                            parseOpfManifest(data);
                        } else if (fileName.equals("toc.ncx")) {
                            parseNcx(data);
                        }
                    } else if (fileName.endsWith(".htm") || fileName.endsWith(
                            ".html"
                    )) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int count;
                        byte[] buffer = new byte[1024];
                        while ((count = zin.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        data = baos.toByteArray();
                        html = new String(data, "UTF-8");
                        // Keyed by the full lowercased entry path; pages look themselves up by
                        // their lowercased manifest href, so a page whose href spells the path
                        // differently gets null html.
                        cv.put(fileName, html);
                    }
                }
                zin.closeEntry();
            }
            zin.close();
            // Starts at 1 to keep the cover's fixed HTML; it runs after the whole archive is read,
            // so the order of entries in the zip does not matter.
            for (int i = 1; i < pages.size(); ++i) {
                pages.get(i).html = cv.getAsString((pages.get(i)).fileName.toLowerCase(Locale.ENGLISH));
            }
        } catch (Exception ex) {
            // Any failure, including a NumberFormatException from the parsers, reports false;
            // pages and TOC entries added before the failure stay in the lists.
            return false;
        }
        return true;
    }
}
