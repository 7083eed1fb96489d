package com.veltaren.audiobook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.repository.AudioBookBookmarkRoomDatabase;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.BookData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubserver.SignedIn;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.BookDatabaseHelper;
import unnamed.DownloadHelper;
import unnamed.PlaybackStateUpdater;
import unnamed.UserSession;

/**
 * A signed-in user with the two-chapter audiobook 103 in the library, and both audio services
 * created and bindable the way the system would hand them to the screens.
 */
final class AudioFixture {
    /**
     * Screen actions are this prefix followed by the action's name.
     */
    static final String ACTION = "com.veltaren.audiobook.view.ui.AudioBook2Activity.";
    final Application app = RuntimeEnvironment.getApplication();
    final SignedIn signedIn;
    final AudioBookDownloadService downloads;
    final AudioBookPlayerService player;
    final BookData book;

    /** Owned in full (bought with credit), or as the store's sample. */
    AudioFixture(boolean sample) throws Exception {
        // the app's per-process singletons start afresh with each test's application
        DownloadHelper.instance = null;
        PlaybackStateUpdater.instance = null;
        AudioBookBookmarkRoomDatabase.instance = null;
        AudioBookPlayerService.sleepTimerState = 0;
        signedIn = new SignedIn(app);
        // The purchase request below is paid for out of this credit.
        signedIn.server.giveCredit(SignedIn.EMAIL, 30000);
        // Every source reports a 60000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        JsonArray reply = new JsonArray();
        // The server's answer, to a purchase or to a sample request, is fed to the library sync as
        // a one-element array.
        reply.add(Ion.with(app).load(ApiUrls.getBaseUrl())
                .setBodyParameters(sample ? ApiUrls.createGbiParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, "103", false)
                        : ApiUrls.createPwcaatlParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, "103", ""))
                .asJsonObject().get());
        BookDatabaseHelper db = new BookDatabaseHelper(app);
        db.syncBooks(reply, true, UserSession.email, UserSession.profileId);
        book = db.getBookById(103).toBookData(app);
        // each screen binds both services with one connection, so each binder is handed at once
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        downloads = Robolectric.buildService(AudioBookDownloadService.class).create().get();
        // A bind to the download service intent hands back this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioBookDownloadService.class), new ComponentName(app, AudioBookDownloadService.class), downloads.onBind(null));
        // The player is started as well as created, as a started service would be.
        player = Robolectric.buildService(AudioBookPlayerService.class, new Intent()).create().startCommand(0, 1).get();
        ShadowSessionDispatch.player = player;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioBookPlayerService.class), new ComponentName(app, AudioBookPlayerService.class), player.onBind(null));
    }

    ActivityController<AudioBook2Activity> open(String action) {
        Intent intent = new Intent(app, AudioBook2Activity.class).setAction(ACTION + action)
                .putExtra("audioBook_tableOfContents", book).putExtra("tokenId", UserSession.token);
        return Robolectric.buildActivity(AudioBook2Activity.class, intent).setup();
    }

    /** A local server that takes one connection and sends nothing for ten seconds: a download that keeps running. */
    static ServerSocket silentServer() throws IOException {
        // Port 0 picks a free port. The backlog is 1 and the socket listens on loopback only.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket held = silent.accept()) {
                // The connection is held open without a byte written, then closed when the try
                // block exits.
                Thread.sleep(10000);
            } catch (Exception ignored) {
            }
        }).start();
        return silent;
    }

    File chapterFile(int index) {
        // A chapter's file is named by its table-of-contents id, e.g. "1031" for index 0.
        return new File(app.getExternalFilesDir("AudioBooks"), String.valueOf(book.audioBooksTableOfContents.get(index).getAudioBooksTableOfContentsID()));
    }

    void stop() {
        // a player left running keeps the screen's progress timer posting to the next test's main looper
        player.stopPlayback();
        // The stub server is stopped so the next test starts its own.
        signedIn.server.stop();
    }
}
