/*
 * Loads the book of an EpubViewerActivity on a background thread. It decrypts the stored file
 * through the activity, extracts its HTML and turns each body element into one page string,
 * descending through up to three levels of nested div. A sample copy is cut after a length budget
 * and gets a notice page linking to kr-buybook; a full copy ends with a page linking to
 * kr-add-comment. The list, or null after any exception, is written to the activity's pages field
 * on the UI thread.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.Html;

import com.veltaren.EpubViewerActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads, decrypts and unpacks the book of EpubViewerActivity off the UI thread and splits its HTML
 * into paragraphs (EpubViewerActivity2.BookParser, on the first viewer's members).
 */
public class BookLoadTask extends AsyncTask<Void, Void, List<String>> {
    private final EpubViewerActivity activity;

    public BookLoadTask(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        try {
            // Decryption and extraction come first. A failure in them or in parsing falls to the
            // catch and yields null pages.
            byte[] buff = EpubViewerActivity.decryptBook(activity);
            String html = activity.extractBook(buff);
            List<String> pages = new ArrayList<String>();
            // Flattens up to three levels of nested divs into a list of paragraphs
            int eachPageRunNum = 0;
            for (Element tag : Jsoup.parse(html).body().children()) {
                // Only top-level style elements are skipped, so their CSS never becomes a page.
                if (tag.tagName().equals("style"))
                    continue;
                if (tag.tagName().equals("div")) {
                    for (Element div : tag.children()) {
                        if (div.tagName().equals("div")) {
                            for (Element div2 : div.children()) {
                                // A div at the third level is not opened further. Each of its
                                // children becomes a page, even another div with all its contents.
                                if (div2.tagName().equals("div")) {
                                    for (Element tag2 : div2.children())
                                        eachPageRunNum = addPage(pages, tag2, eachPageRunNum);
                                } else
                                    eachPageRunNum = addPage(pages, div2, eachPageRunNum);
                            }
                        } else
                            eachPageRunNum = addPage(pages, div, eachPageRunNum);
                    }
                } else
                    eachPageRunNum = addPage(pages, tag, eachPageRunNum);
            }
            if (activity.isSample) {
                // The budget is 800 per ten pages of the activity's page count, capped at 10000.
                // For example, a pageCount of 45 gives 4*800=3200 by integer division, and 150
                // gives 12000, capped to 10000.
                int sampleWordCount = (activity.pageCount / 10) * 800;
                if (sampleWordCount > 10000)
                    sampleWordCount = 10000;
                int wordCount = 0;
                // If the budget is never crossed, the loop leaves sampleLimit at the page count
                // and adds no notice.
                for (activity.sampleLimit = 0; activity.sampleLimit < pages.size(); activity.sampleLimit++) {
                    // This counts characters of the text with HTML tags dropped, not words.
                    wordCount += Html.fromHtml(pages.get(activity.sampleLimit)).toString().length();
                    if (wordCount > sampleWordCount) {
                        // The notice goes right after the page that crossed the budget, and the
                        // later pages stay in the list. For example, crossing at index 7 puts the
                        // notice at 8, and the next increment leaves sampleLimit at 9.
                        pages.add(++activity.sampleLimit, "<div style=\"text-align:center;direction:rtl\"><br /><br />" +
                                "<h1 style=\"color:#70944E\">«پایان نسخه نمونه»</h1>" +
                                "<p>در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می شود.</p>" +
                                "<a href=\"kr-buybook\"style=\"display:inline-block;padding:15px 25px;color:#f5f5f5;border-radius:3px;background:#3897CD;text-decoration:none\">خرید نسخه کامل کتاب</a><br /><br /><br /><br /><br /></div>");
                        activity.sampleLimit++;
                        break;
                    }
                }
            } else {
                pages.add("<br /><div style=\"text-align:center;direction:rtl;border-top:1px dotted #aaa\"><br /><p>نظر شما در مورد این کتاب چیست؟</p>" +
                        "<p>چه امتیازی به این کتاب می\u200cدهید؟</p>" +
                        "<p>لطفا دیدگاه خود را در مورد این کتاب با دیگران به اشتراک بگذارید.</p>" +
                        "<a href=\"kr-add-comment\"style=\"display:inline-block;padding:15px 25px;color:#f5f5f5;border-radius:3px;background:#3897CD;text-decoration:none\">ثبت امتیاز و دیدگاه</a><br /><br /><br /><br /><br /></div>");
            }
            return pages;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Paragraphs and headings get the id "k" + their index; every element is one page. */
    private static int addPage(List<String> pages, Element tag, int eachPageRunNum) {
        // Only p and h1 to h3 get an id, but the counter rises for every page, so the id's number
        // is the page's index in the list. For example, a heading that is the fifth page gets k4.
        if (tag.tagName().equals("p") || tag.tagName().equals("h1") || tag.tagName().equals("h2") || tag.tagName().equals("h3"))
            tag.attr("id", "k" + eachPageRunNum);
        pages.add(tag.toString());
        return eachPageRunNum + 1;
    }

    @Override
    protected void onPostExecute(List<String> pages) {
        activity.pages = pages;
        // Pages are set before this check, so the cover is shown only once the list is in place.
        // hideLoading runs either way, also for a null result.
        if (!activity.isLoading)
            activity.showCoverPage();
        activity.hideLoading();
    }
}
