/*
 * Tests the sign-up and image viewer screens by building each activity with Robolectric and giving
 * it the input its code reads. The sign-up screens are filled through their fields; the image
 * viewer gets an intent extra. The tests then check what was stored in preferences, which field
 * errors appear, or the state of the image view. The successful sign-up talks to a StoreServer
 * started on a free port and set as the service URL. The validation test sends no request, so it
 * needs no server.
 */
package com.veltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.SignedIn;
import stubserver.StoreServer;
import unnamed.AppConfig;
import unnamed.AppUtils;

/** The older screens, each started by its intent with the extras its code reads. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets first name, last name and email through the activity's public fields. The two password
     * boxes have no fields, so they are found by view id.
     */
    private static void fill(SignupActivity a, String first, String last, String email, String pwd, String pwd2) {
        a.firstNameField.setText(first);
        a.lastNameField.setText(last);
        a.emailField.setText(email);
        ((EditText) a.findViewById(R.id.signup_password)).setText(pwd);
        ((EditText) a.findViewById(R.id.signup_password2)).setText(pwd2);
    }

    @Test
    public void signupCreatesAccountAndStoresIt() throws Exception {
        // Port 0 lets the server take any free port. The finally block stops it even when an
        // assertion fails.
        StoreServer server = StoreServer.start(0);
        try {
            AppConfig.setServiceUrl(context, server.baseUrl());
            SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
            fill(a, "Ann", "Lee", "ann@example.com", "secret1", "secret1");
            // The click handler is called directly, with no view.
            a.btnSignupClick(null);
            // Sign-up finishes asynchronously. A non-empty TokenID in the default preferences is
            // the sign that the account was created and saved.
            SignedIn.await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getString("TokenID", "").isEmpty());
            // The stored AccountId must match the id the server gave that email.
            assertEquals(server.accountId("ann@example.com"), PreferenceManager.getDefaultSharedPreferences(context).getString("AccountId", ""));
            // The stored Name joins first and last name with one space: "Ann" and "Lee" give "Ann
            // Lee".
            assertEquals("Ann Lee", PreferenceManager.getDefaultSharedPreferences(context).getString("Name", ""));
            assertEquals("ann@example.com", AppUtils.getSavedEmail(context));

            // the same email again: the server says it exists and the form shows it
            SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
            fill(again, "Ann", "Lee", "ann@example.com", "secret1", "secret1");
            again.btnSignupClick(null);
            TextView error = again.findViewById(R.id.signup_error);
            // The server's answer is shown in signup_error. The test waits for any text there.
            SignedIn.await(() -> error.getText().length() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void signupShowsFieldErrorsAndSendsNothing() {
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // A blank first name, a valid last name, an email without "@", and matching passwords of
        // "abc". The password still gets an error, so the screen checks more than whether the two
        // entries are equal.
        fill(a, " ", "Lee", "not-an-email", "abc", "abc");
        a.btnSignupClick(null);
        assertNotNull(a.firstNameField.getError());
        // Only the valid last name is left without an error.
        assertNull(a.lastNameField.getError());
        assertNotNull(a.emailField.getError());
        assertNotNull(((EditText) a.findViewById(R.id.signup_password)).getError());
        // no request was started, so no progress dialog either
        assertNull(a.progressDialog);
    }

    @Test
    public void imageViewerShowsTheFileZoomable() throws Exception {
        // Writes a real 40x30 PNG into the cache directory for the viewer to decode.
        File image = new File(context.getCacheDir(), "map.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The "image-url" extra carries a plain file path, not a URL.
        ImageViewerActivity a = Robolectric.buildActivity(ImageViewerActivity.class,
                new Intent(context, ImageViewerActivity.class).putExtra("image-url", image.getPath())).setup().get();
        ImageView view = a.findViewById(R.id.iv_photo);
        assertNotNull(view.getDrawable());
        // MATRIX scaling together with a touch listener lets the view zoom and pan by changing its
        // image matrix.
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
        assertTrue(shadowOf(view).getOnTouchListener() != null);
    }
}
