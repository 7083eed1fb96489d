/*
 * Tests the chapter download service against the local server that AudioFixture starts for the
 * owned book 103. setUp takes the fixture's download service and opens a DownloadQueue on the same
 * application. It also installs a listener that records each started, stopped and succeeded
 * callback as a short string in events, which is what the tests check. The helpers queued and temp
 * seed the queue and the temp-<chapter> partial files the service finds on disk. One test covers
 * resuming, restarting and moving on to the next queued entry; the other cancels a download whose
 * server never answers.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;

import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.SignedIn;
import unnamed.DownloadEntry;
import unnamed.DownloadQueue;

/** Chapter downloads: one at a time from the queue, resumed or restarted, renamed when complete, or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookDownloadServiceTest {
    private AudioFixture fx;
    private AudioBookDownloadService service;
    private DownloadQueue queue;
    /**
     * Filled in callback order and never cleared within a test, so the tests check only its last
     * entries or whether it contains an entry.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fx = new AudioFixture(false);
        service = fx.downloads;
        queue = new DownloadQueue(fx.app);
        service.setListener(new AudioBookDownloadService.DownloadListener() {
            @Override
            public void onDownloadStarted(DownloadEntry entry, long id, boolean active) {
                events.add("started " + entry.getChapterId());
            }

            @Override
            public void onDownloadStopped(int id) {
                events.add("stopped " + id);
            }

            @Override
            public void onDownloadSucceeded(DownloadEntry entry) {
                events.add("done " + entry.getChapterId());
            }
        });
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    private DownloadEntry queued(int chapter, String url) {
        // The book id 103 matches the fixture's book, and updateEntry stores the entry under its
        // chapter id. The entry is returned so a test can pass it straight to startDownload.
        DownloadEntry entry = new DownloadEntry(chapter, 103, url, DownloadManager.STATUS_PENDING);
        queue.updateEntry(entry, chapter);
        return entry;
    }

    private File temp(int chapter, byte[] bytes) throws Exception {
        // The file goes in the AudioBooks directory, where finished chapters are also saved, under
        // the name temp-<chapter>.
        File file = new File(fx.app.getExternalFilesDir("AudioBooks"), "temp-" + chapter);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void partialAnswerIsAppendedFullAnswerRestartsAndTheNextEntryFollows() throws Exception {
        byte[] audio;
        // The full chapter is fetched directly so there are bytes to compare against. Both chapter
        // files are expected to equal this same array.
        try (InputStream in = new URL(fx.book.FileUrl + "/1031.wav").openStream()) {
            audio = in.readAllBytes();
        }
        // 1031 has its first bytes already: the server sends the rest (206); 1032's partial file
        // is longer than the chapter, so the server sends it whole (200) and the file starts over
        File first = temp(1031, Arrays.copyOf(audio, 1000));
        File second = temp(1032, new byte[audio.length + 100]);
        // Only 1031 is started by hand. 1032 is queued afterwards, so the service must take it
        // from the queue when 1031 finishes.
        service.startDownload(queued(1031, fx.book.FileUrl + "/1031.wav"));
        queued(1032, fx.book.FileUrl + "/1032.wav");

        // chapterFile(1) is the file named 1032. Because the service works one entry at a time,
        // its existence means both chapters are done.
        SignedIn.await(() -> fx.chapterFile(1).exists());
        assertArrayEquals(audio, Files.readAllBytes(fx.chapterFile(0).toPath()));
        assertArrayEquals(audio, Files.readAllBytes(fx.chapterFile(1).toPath()));
        // Neither partial file may remain once its chapter has been written under its final name.
        assertFalse(first.exists() || second.exists());
        assertEquals(Arrays.asList("done 1031", "started 1032", "done 1032"), events.subList(events.size() - 3, events.size()));
        // Each finished entry must be removed from the queue.
        assertEquals(0, queue.getAll().size());
        assertFalse(service.isDownloading());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndEmptiesItsEntry() throws Exception {
        try (ServerSocket silent = AudioFixture.silentServer()) {
            // The silent server accepts the connection but sends nothing, so the download stays
            // running until it is cancelled.
            service.startDownload(queued(1031, "http://127.0.0.1:" + silent.getLocalPort() + "/1031.wav"));
            // Cancelling before the status reaches running would not exercise stopping a download
            // that is in progress.
            SignedIn.await(() -> service.getStatus() == DownloadManager.STATUS_RUNNING);
            // a screen that closes detaches its listener mid-download, and the next one attaches
            AudioBookDownloadService.DownloadListener screen = service.listener;
            service.setListener(null);
            // The stopped event is checked through the listener that was set again here. So the
            // service has to report to whatever listener is current when the stop happens.
            service.setListener(screen);
            service.cancelCurrentDownload();
            SignedIn.await(() -> events.contains("stopped 1031"));
            assertFalse(service.isDownloading());
            assertEquals(0, queue.getAll().size());
            // A cancelled download must leave no chapter file behind.
            assertFalse(fx.chapterFile(0).exists());
        }
    }
}
