/*
 * Shows an encrypted PDF book full screen. onCreate reads the book details from intent extras,
 * computes the sample page limit, prepares a cache folder and starts BookSaveTask. That task reads
 * and decrypts the book and writes the plain PDF to the cache folder; on success openPdf loads it
 * into PDFView at the saved page. The first page change closes the loading dialog and deletes the
 * plain copy, and in sample mode later changes can raise a purchase prompt. The read position goes
 * to shared preferences on pause and on back, and a handler clears keep-screen-on after five
 * minutes without interaction.
 */
package com.veltaren;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnDrawListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.AppConfig;
import unnamed.BookDatabaseHelper;
import unnamed.BookDecryptor;
import unnamed.DialogHelper;

public class PdfViewerActivity extends AppCompatActivity implements OnDrawListener, OnPageChangeListener {
    /**
     * This id comes from the "ei" extra and also forms part of the preference key for the read
     * position.
     */
    public int bookId;
    /**
     * Set by initCacheDir before any decrypted file is written or read.
     */
    public String cachePath;
    public PopupWindow bookToolsButtonPopup = null;
    /**
     * This is the zero-based page PDFView last reported, and it starts as the saved position when
     * openPdf runs.
     */
    public int currentPage;
    /**
     * resetScreenOnTimer posts this runnable with a delay.
     */
    public Runnable clearKeepScreenOnFlag = new Runnable() {
        @Override
        public void run() {
            // Clearing FLAG_KEEP_SCREEN_ON lets the screen time out again.
            PdfViewerActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };
    public PopupWindow bookToolsPopup = null;
    public Intent intent;
    /**
     * Serves only as a timer queue for clearKeepScreenOnFlag, and handleMessage does nothing. The
     * handler binds to the looper of the thread that constructs the activity, which is the main
     * thread.
     */
    public Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };
    public PDFView pdfView;
    public SharedPreferences preferences;
    public ProgressDialog progressDialog;
    /**
     * This flag is set from the "ibs" extra and limits reading to pages up to sampleLastPage.
     */
    public boolean sampleMode;
    public int sampleLastPage;
    /**
     * True while the reader is below the prompt threshold; the purchase prompt fires only when it
     * is true, so the prompt fires once each time the threshold is crossed.
     */
    public boolean sampleWarningShown;
    /**
     * Holds the last zero-based page index, which is one less than the "tp" extra.
     */
    public int totalPages;
    public String version;

    /**
     * Decrypts and writes the book on a background thread, and onPostExecute then opens it or
     * gives up on the main thread.
     */
    public class BookSaveTask extends AsyncTask<Void, Void, Boolean> {
        public BookSaveTask() {
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // The "fn" extra names both the encrypted source and the plain copy, and a name
                // resolving outside cachePath makes the task fail.
                File bookFile = new File(PdfViewerActivity.this.cachePath, PdfViewerActivity.this.intent.getStringExtra("fn"));
                if (!bookFile.getCanonicalPath().startsWith(new File(PdfViewerActivity.this.cachePath).getCanonicalPath() + File.separator)) {
                    return false;
                }
                // Any earlier copy is removed first, so a failed decrypt leaves no old file for
                // openPdf to load.
                if (bookFile.exists()) {
                    bookFile.delete();
                }
                // A null result means the read or the decryption failed.
                byte[] book = PdfViewerActivity.this.loadDecryptedBook();
                if (book == null) {
                    return false;
                }
                // try-with-resources closes the stream even when the write throws.
                try (FileOutputStream fos = new FileOutputStream(bookFile)) {
                    fos.write(book);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result.booleanValue()) {
                // The PDF is opened only after the decrypted file has been written successfully.
                // On failure the loading dialog is closed, a message shown and the reader left.
                PdfViewerActivity.this.openPdf();
            } else {
                PdfViewerActivity.this.progressDialog.dismiss();
                Toast.makeText(PdfViewerActivity.this, R.string.problem_msg, Toast.LENGTH_LONG).show();
                PdfViewerActivity.this.finish();
            }
        }
    }

    /**
     * Turns a touch on the progress bar into a page jump.
     */
    class ReadPercentTouchListener implements View.OnTouchListener {
        ReadPercentTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // For example, a touch at x=150 on a bar 300 wide gives 50 percent; with totalPages
            // 199 the page is 50*199/100 = 99 by integer division. In sample mode the page is
            // clamped to sampleLastPage. Returning false leaves the progress bar free to handle
            // the touch too.
            int percent = (int) ((event.getX() / ((float) v.getWidth())) * 100.0f);
            int page = (percent * PdfViewerActivity.this.totalPages) / 100;
            if (PdfViewerActivity.this.sampleMode && page > PdfViewerActivity.this.sampleLastPage) {
                page = PdfViewerActivity.this.sampleLastPage;
            }
            PdfViewerActivity.this.pdfView.jumpTo(page);
            PdfViewerActivity.this.updatePercentDisplay();
            return false;
        }
    }

    /**
     * Children are deleted before their parent, so each directory is already empty when its own
     * delete runs.
     */
    public void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursively(child);
            }
        }
        if (fileOrDirectory.exists()) {
            fileOrDirectory.delete();
        }
    }

    /**
     * This runs on every page change, but the isShowing check limits the work to the first call
     * after loading; the plain PDF copy is deleted then and any error is ignored.
     */
    public void dismissLoadingAndCleanup() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            try {
                File decryptedFile = new File(this.cachePath, this.intent.getStringExtra("fn"));
                if (decryptedFile.exists()) {
                    decryptedFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the whole encrypted file at BooksFolderPath/fn into memory in 1024-byte chunks and
     * then decrypts it. A missing file or any exception gives null.
     */
    public final byte[] loadDecryptedBook() {
        String path = this.intent.getStringExtra("BooksFolderPath");
        String fn = this.intent.getStringExtra("fn");
        try {
            File encryptedFile = new File(new File(path), fn);
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(encryptedFile), 16384);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            is.mark(16384);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            try {
                while (true) {
                    int nRead = is.read(data);
                    if (nRead == -1) {
                        break;
                    }
                    buffer.write(data, 0, nRead);
                }
            } finally {
                // finally closes the stream even when a read fails partway through.
                is.close();
            }
            byte[] encryptedData = buffer.toByteArray();
            // The key given to BookDecryptor comes from AppConfig.decrypt applied to the "dk"
            // extra with a string joined in this order: the "ei" id, "email", "pId" and
            // AppConfig.getKeyString().
            return new BookDecryptor(AppConfig.decrypt(this.intent.getStringExtra("dk"), this.intent.getIntExtra("ei", 0) + this.intent.getStringExtra("email") + this.intent.getStringExtra("pId") + AppConfig.getKeyString())).decrypt(encryptedData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void resetScreenOnTimer() {
        // Removing the pending runnable first keeps only one clear pending. postDelayed counts in
        // milliseconds, so 300000 means five minutes from the latest call. The flag is then turned
        // back on if a previous timeout had cleared it.
        this.hideHandler.removeCallbacks(this.clearKeepScreenOnFlag);
        this.hideHandler.postDelayed(this.clearKeepScreenOnFlag, 300000);
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Draws page borders and separators
    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        // The vertical borders sit at x offsets from -displayedPage*pageWidth, inset 1 pixel. For
        // example, page 2 with width 500 gives leftX -999 and rightX -501, and with 5 pages of
        // height 800 they run from y=1 to y=3999.
        float left = ((float) displayedPage) * (-1.0f) * pageWidth;
        float leftX = left + 1.0f;
        float rightX = (left + pageWidth) - 1.0f;
        float allPagesBottomY = (((float) this.pdfView.getPageCount()) * pageHeight) - 1.0f;
        canvas.drawLine(leftX, 1.0f, leftX, allPagesBottomY, borderPaint);
        canvas.drawLine(rightX, 1.0f, rightX, allPagesBottomY, borderPaint);
        canvas.drawLine(leftX, 1.0f, rightX, 1.0f, borderPaint);
        // Draws the bottom edges of pages 0 through displayedPage-2; for displayedPage 2 that is
        // only y=799.
        for (int i = 0; i < displayedPage - 1 && i < this.pdfView.getPageCount(); i++) {
            float earlierPageBottomY = (((float) (i + 1)) * pageHeight) - 1.0f;
            canvas.drawLine(leftX, earlierPageBottomY, rightX, earlierPageBottomY, borderPaint);
        }
        // The shown page gets its top edge at y=displayedPage*pageHeight+1 and its bottom edge 1
        // pixel above the next page, so y=1601 and y=2399 for page 2 at height 800.
        float shownPageTopY = (((float) displayedPage) * pageHeight) + 1.0f;
        canvas.drawLine(leftX, shownPageTopY, rightX, shownPageTopY, borderPaint);
        float shownPageBottomY = (((float) (displayedPage + 1)) * pageHeight) - 1.0f;
        canvas.drawLine(leftX, shownPageBottomY, rightX, shownPageBottomY, borderPaint);
        // Draws the bottom edge of each page after the shown one, up to the last page.
        for (int i = displayedPage + 1; i < this.pdfView.getPageCount(); i++) {
            float laterPageBottomY = (((float) (i + 1)) * pageHeight) - 1.0f;
            canvas.drawLine(leftX, laterPageBottomY, rightX, laterPageBottomY, borderPaint);
        }
    }

    public void showLoadingDialog() {
        // The spinner cannot be cancelled, and it stays until BookSaveTask fails or the first page
        // change calls dismissLoadingAndCleanup.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(DialogHelper.buildMessage(this, "\u0644\u0637\u0641\u0627 \u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f...", DialogHelper.fontName));
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    private void saveDecryptedBook() {
        // The dialog is shown before the task starts, so it is visible for the whole decryption.
        showLoadingDialog();
        new BookSaveTask().execute();
    }

    public void showToolsButton() {
        try {
            // Shows a floating tools button at the bottom right without taking focus, and any
            // failure while inflating or showing it is swallowed.
            View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.book_tools_button, (ViewGroup) findViewById(R.id.ll_book_tools_button));
            this.bookToolsButtonPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            this.bookToolsButtonPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            this.bookToolsButtonPopup.showAtLocation(popupView, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        } catch (Exception e) {
        }
    }

    public void cancelScreenOnTimer() {
        // Only the pending clear is removed, so the keep-screen-on flag stays as it was.
        this.hideHandler.removeCallbacks(this.clearKeepScreenOnFlag);
    }

    public void updatePercentDisplay() {
        if (this.bookToolsPopup != null) {
            // For example, page 50 of totalPages 199 gives 25 percent. A result of 0 is raised to
            // 1 so the bar is never empty, and page 0 shows a fixed label instead of "0 / n".
            // Nothing happens until the popup has been created.
            int percent = (this.currentPage * 100) / this.totalPages;
            if (percent == 0) {
                percent = 1;
            }
            ((TextView) this.bookToolsPopup.getContentView().findViewById(R.id.tv_read_percent)).setText(this.currentPage == 0 ? "\u062c\u0644\u062f" : this.currentPage + " / " + this.totalPages);
            ((ProgressBar) this.bookToolsPopup.getContentView().findViewById(R.id.pb_read_percent)).setProgress(percent);
        }
    }

    public void btnBookToolsButtonClick(View view) {
        showBookToolsPopup();
    }

    public void btnNextPageClick(View view) {
        // Moves forward one page while below totalPages, and in sample mode the target is clamped
        // to sampleLastPage.
        int nextPage = this.currentPage;
        if (nextPage < this.totalPages) {
            int nextPage2 = nextPage + 1;
            if (this.sampleMode && nextPage2 > this.sampleLastPage) {
                nextPage2 = this.sampleLastPage;
            }
            this.pdfView.jumpTo(nextPage2);
            updatePercentDisplay();
        }
    }

    public void btnPdfShowCommentsClick(View view) {
        this.bookToolsPopup.dismiss();
        Intent commentsIntent = new Intent(this, ShowPageActivity.class);
        // The comments URL carries the book id from "ei", the "tokenId" extra and the app version,
        // and ShowPageActivity opens it.
        commentsIntent.putExtra("url", AppConfig.baseUrl + "/store?comments=1&limit-action=1&book-id=" + this.intent.getIntExtra("ei", 0) + "&t=" + this.intent.getStringExtra("tokenId") + "&v=" + this.version);
        commentsIntent.putExtra("title", "\u0646\u0638\u0631\u0627\u062a");
        startActivity(commentsIntent);
    }

    public void btnPdfShowShareClick(View view) {
        this.bookToolsPopup.dismiss();
        // Looks up the book record by bookId and hands it to AppConfig.shareBook.
        AppConfig.shareBook(new BookDatabaseHelper(this).getBookById(this.bookId), this);
    }

    public void btnPrevPageClick(View view) {
        // Moves back one page while above 0, and in sample mode the target is clamped to
        // sampleLastPage.
        int prevPage = this.currentPage;
        if (prevPage > 0) {
            int prevPage2 = prevPage - 1;
            if (this.sampleMode && prevPage2 > this.sampleLastPage) {
                prevPage2 = this.sampleLastPage;
            }
            this.pdfView.jumpTo(prevPage2);
            updatePercentDisplay();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both must be set before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        this.pdfView = (PDFView) findViewById(R.id.pdfview);
        this.intent = getIntent();
        this.version = AppConfig.getVersionName(getApplicationContext());
        this.sampleMode = this.intent.getBooleanExtra("ibs", false);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.bookId = this.intent.getIntExtra("ei", 0);
        // For example, a "tp" of 200 pages gives a last index of 199.
        this.totalPages = this.intent.getIntExtra("tp", 0) - 1;
        // Sample copies show the first 20% of the pages, at most 60
        if (this.sampleMode) {
            // For example, totalPages 199 gives 39, and totalPages 500 gives 100, which is capped
            // to 60.
            this.sampleLastPage = (this.totalPages * 20) / 100;
            if (this.sampleLastPage > 60) {
                this.sampleLastPage = 60;
            }
        }
        // The cache folder must exist before the task starts, because BookSaveTask writes into
        // cachePath.
        initCacheDir();
        saveDecryptedBook();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the tools popup.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (this.bookToolsPopup == null || !this.bookToolsPopup.isShowing()) {
                showBookToolsPopup();
            } else {
                this.bookToolsPopup.dismiss();
            }
            return true;
        }
        // An open popup absorbs the back key. Otherwise the position is saved and the
        // decrypted cache folder is wiped before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.bookToolsPopup != null && this.bookToolsPopup.isShowing()) {
                this.bookToolsPopup.dismiss();
                return true;
            }
            saveReadPosition();
            deleteRecursively(new File(this.cachePath));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The position is saved on every pause, so leaving by any route keeps the page.
        saveReadPosition();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen-on countdown starts on resume and is cancelled in onStop.
        resetScreenOnTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelScreenOnTimer();
    }

    @Override
    public void onUserInteraction() {
        // Any touch or key restarts the five-minute countdown.
        resetScreenOnTimer();
    }

    public void initCacheDir() {
        // This subfolder of the app cache holds only decrypted books, and onKeyDown deletes the
        // whole of it on back.
        File cacheDir = new File(getCacheDir(), "cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        this.cachePath = cacheDir.getPath();
    }

    public void saveReadPosition() {
        int position = this.currentPage;
        // In sample mode a page at or beyond sampleLastPage-1 is stored one page lower; for
        // example, with sampleLastPage 39 page 38 is stored as 37. The reopened book then starts
        // below the threshold, which arms sampleWarningShown so the prompt can fire again.
        if (this.sampleMode && position >= this.sampleLastPage - 1) {
            position--;
        }
        // The key is "scbv-" followed by bookId, which openPdf reads back.
        this.preferences.edit().putInt("scbv-" + this.bookId, position).apply();
    }

    public void showBookToolsPopup() {
        // A fresh PopupWindow is built only when none is showing, so repeated calls while it is
        // open do nothing.
        if (this.bookToolsPopup == null || !this.bookToolsPopup.isShowing()) {
            try {
                View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pdf_book_tools_popup, (ViewGroup) findViewById(R.id.ll_book_tools_popup));
                this.bookToolsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                this.bookToolsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                // This call comes after the popup is assigned, because updatePercentDisplay does
                // nothing while bookToolsPopup is null.
                updatePercentDisplay();
                this.bookToolsPopup.getContentView().findViewById(R.id.pb_read_percent).setOnTouchListener(new ReadPercentTouchListener());
                this.bookToolsPopup.setOutsideTouchable(true);
                this.bookToolsPopup.setTouchable(true);
                // A non-null background is set together with setOutsideTouchable so that a touch
                // outside the popup dismisses it.
                this.bookToolsPopup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
                this.bookToolsPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The first reported page closes the loading dialog and deletes the plain copy.
        dismissLoadingAndCleanup();
        this.currentPage = page;
        if (this.sampleMode) {
            // For example, with sampleLastPage 39 page 37 arms the flag, and page 38 or later
            // shows the prompt once and disarms it until the reader goes below 38 again.
            if (page >= this.sampleLastPage - 1) {
                if (this.sampleWarningShown) {
                    this.sampleWarningShown = false;
                    showPurchasePrompt();
                }
            } else {
                this.sampleWarningShown = true;
            }
        }
    }

    public void openPdf() {
        showToolsButton();
        // Restores the page stored by saveReadPosition, and a book never opened starts at 0.
        this.currentPage = this.preferences.getInt("scbv-" + this.bookId, 0);
        if (this.sampleMode) {
            // Sample mode loads only pages 0 to sampleLastPage-1, for example pages 0 to 38 for
            // 39. Both branches register this activity for page changes and layer drawing and use
            // a spacing of 8.
            int[] samplePages = new int[this.sampleLastPage];
            for (int i = 0; i < this.sampleLastPage; i++) {
                samplePages[i] = i;
            }
            this.pdfView.fromFile(new File(this.cachePath, this.intent.getStringExtra("fn"))).swipeHorizontal(false).pages(samplePages).defaultPage(this.currentPage).onPageChange(this).onDraw(this).spacing(8).load();
        } else {
            this.pdfView.fromFile(new File(this.cachePath, this.intent.getStringExtra("fn"))).swipeHorizontal(false).defaultPage(this.currentPage).onPageChange(this).onDraw(this).spacing(8).load();
        }
    }

    public void showPurchasePrompt() {
        // Only the first button has a listener. It returns RESULT_OK with a store URL for the "ei"
        // book to the calling activity and closes the reader.
        DialogHelper.showDialog(this, "", "\u062f\u0631 \u0646\u0633\u062e\u0647 \u0646\u0645\u0648\u0646\u0647 \u062a\u0646\u0647\u0627 \u0628\u062e\u0634 \u0645\u062e\u062a\u0635\u0631\u06cc \u0627\u0632 \u06a9\u062a\u0627\u0628 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f. \u0628\u0631\u0627\u06cc \u0645\u0637\u0627\u0644\u0639\u0647 \u0627\u062f\u0627\u0645\u0647 \u06a9\u062a\u0627\u0628\u060c \u0644\u0637\u0641\u0627 \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u0644 \u0631\u0627 \u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f.", "\u062e\u0631\u06cc\u062f \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u0644", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent purchaseResult = new Intent();
                purchaseResult.putExtra("url", AppConfig.baseUrl + "/store?os=2&book=" + PdfViewerActivity.this.intent.getIntExtra("ei", 0));
                PdfViewerActivity.this.setResult(RESULT_OK, purchaseResult);
                PdfViewerActivity.this.finish();
            }
        }, "", null, null);
    }
}
