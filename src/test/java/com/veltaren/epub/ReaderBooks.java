/*
 * Builds the start intent for a reader activity by making the same server calls the app makes for
 * a signed-in user. open first sends a purchase request for the book id and waits for it, then
 * requests the book's info and parses it into a BookRecord for the session's email and profile. It
 * downloads the book file into an external folder chosen by the book's sample flag, then fills an
 * intent with that folder, the session's credentials and the book's fields. Each call blocks until
 * its reply arrives, and UserSession must already hold a signed-in user.
 */
package com.veltaren.epub;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.BookRecord;
import unnamed.UserSession;

/**
 * Adds a book to the signed-in user's library (the server's "atl"), reads it back as My Library holds it ("gbi"), puts its file where My Library
 * downloads it and gives the intent My Library opens a reader with (MyLibraryFragment.openReader).
 */
final class ReaderBooks {
    static Intent open(Context context, Class<?> reader, int bookId, boolean canGetHighlightFromServer) throws Exception {
        // The reply is discarded; get() only blocks so the purchase request has finished before
        // the book's info is asked for below.
        Ion.with(context).load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createPurchaseParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, String.valueOf(bookId)))
                .asJsonObject().get();
        JsonObject json = Ion.with(context).load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createGbiParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, String.valueOf(bookId), true))
                .asJsonObject().get();
        // The record is parsed for the session's email and profile, the same pair used for the
        // sample flag on the next line.
        BookRecord book = BookRecord.parseFromServer(json, UserSession.email, UserSession.profileId);
        Boolean isSample = book.parseSampleFlag(UserSession.email, UserSession.profileId);
        // The folder name depends on the sample flag, and the same folder is handed to the reader
        // as BooksFolderPath, so the reader looks exactly where the file is written.
        File folder = context.getExternalFilesDir(isSample ? "samplebooks" : "booksV5");
        try (InputStream in = new URL(book.getFileUrl()).openStream()) {
            // REPLACE_EXISTING lets a book be opened again in the same run; without it, copying
            // onto an existing file throws FileAlreadyExistsException.
            Files.copy(in, new File(folder, book.getFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(context, reader);
        intent.putExtra("BooksFolderPath", folder.getAbsolutePath());
        intent.putExtra("email", UserSession.email);
        intent.putExtra("pId", UserSession.profileId);
        intent.putExtra("tokenId", UserSession.token);
        intent.putExtra("ei", book.getBookId());
        intent.putExtra("dk", book.getDownloadKey());
        intent.putExtra("fn", book.getFileName());
        intent.putExtra("tp", book.getTotalPage());
        intent.putExtra("bt", book.getBookTitle());
        intent.putExtra("ibs", isSample);
        intent.putExtra("ln", book.getLanguage());
        intent.putExtra("tc", book.getTotalComments());
        // The flag is forwarded unchanged from the caller.
        intent.putExtra("CanGetHighlightFromServer", canGetHighlightFromServer);
        return intent;
    }
}
