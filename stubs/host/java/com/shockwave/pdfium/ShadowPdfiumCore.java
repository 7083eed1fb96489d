package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native half of pdfium-android (its .so files are built for Android devices and do
 * not load in the Robolectric host): a Robolectric shadow of PdfiumCore, registered in
 * src/test/resources/robolectric.properties. It reads the opened file and finds its page objects
 * (uncompressed PDF only) and their MediaBox; the other native calls stay Robolectric's no-ops, so
 * pages render blank.
 */
@Implements(PdfiumCore.class)
public class ShadowPdfiumCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Map<Long, List<float[]>> documents = new ConcurrentHashMap<>();
    private static long nextHandle = 1;

    /**
     * The password is ignored here, unlike pdfium, which uses it to open encrypted files.
     */
    @Implementation
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        String text = new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        List<float[]> pages = new ArrayList<>();
        for (String object : text.split("endobj")) {
            if (!PAGE.matcher(object).find()) continue;
            Matcher box = BOX.matcher(object);
            // A page lacking a MediaBox takes the file's first one, not its parent's as in pdfium.
            if (!box.find()) box = BOX.matcher(text);
            pages.add(box.find(0) ? new float[]{Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                    Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))} : new float[]{612, 792});
        }
        if (pages.isEmpty()) throw new IOException("not a PDF with pages");
        PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
        synchronized (ShadowPdfiumCore.class) {
            document.mNativeDocPtr = nextHandle++;
        }
        document.parcelFileDescriptor = fd;
        documents.put(document.mNativeDocPtr, pages);
        return document;
    }

    @Implementation
    protected int nativeGetPageCount(long docPtr) {
        return documents.get(docPtr).size();
    }

    @Implementation
    protected Size nativeGetPageSizeByIndex(long docPtr, int pageIndex, int dpi) {
        float[] points = documents.get(docPtr).get(pageIndex);
        return new Size((int) (points[0] * dpi / 72), (int) (points[1] * dpi / 72));
    }

    @Implementation
    protected void nativeCloseDocument(long docPtr) {
        documents.remove(docPtr);
    }
}
