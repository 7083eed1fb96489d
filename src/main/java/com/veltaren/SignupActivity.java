/*
 * Runs the signup screen. initViews wires the form from the layout and the launch intent.
 * btnSignupClick validates every field and, when all pass and a network is available, shows a
 * progress dialog and starts a SignupTask. handleSignupResponse closes that dialog and reads a
 * JSON reply: its Result value either picks an error text or, for any other value, is saved as a
 * token, along with the name, the encrypted email and the account id, in default shared
 * preferences. deviceSalt is read once in initViews and is used by both the request and the email
 * encryption key, so initViews must run before any click.
 */
package com.veltaren;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.DialogDismissListener;
import unnamed.FocusNextListener;
import unnamed.FontApplier;
import unnamed.AppConfig;
import unnamed.SignupTask;
import unnamed.SubmitActionListener;

public class SignupActivity extends AppCompatActivity {


    public EditText firstNameField;
    public EditText lastNameField;
    public EditText emailField;
    EditText passwordField;
    EditText confirmPasswordField;
    TextView errorView;
    ProgressDialog progressDialog;
    public Intent intent;
    /**
     * Stays empty unless the launch intent carries a "return" extra.
     */
    public String returnUrl = "";

    private static String resultKey = "Result";
    private static String nameKey = "Name";

    /**
     * Hardware id from AppConfig, set in initViews. It is passed to SignupTask and also prefixed
     * to the key that encrypts the stored email.
     */
    String deviceSalt;
    SharedPreferences prefs;

    private Toolbar toolbar;

    /**
     * Starts true and is set false only when the server answers Result "2". Nothing in this class
     * sets it back to true.
     */
    public boolean emailOk = true;

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // On API 17 and above the whole window is forced right-to-left and its back arrow is used.
        // Older versions have no layout direction, so the other icon is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back));
        } else {
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_ltr));
        }
        toolbar.setTitle("ثبت نام");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        intent = getIntent();
        if (intent.hasExtra("return")) {
            returnUrl = intent.getStringExtra("return");
        }

        deviceSalt = AppConfig.getHardwareId(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        firstNameField = (EditText) findViewById(R.id.signup_firstname);
        firstNameField.requestFocus();
        lastNameField = (EditText) findViewById(R.id.signup_lastname);
        emailField = (EditText) findViewById(R.id.signup_email);

        // An "email" extra takes precedence over the saved email. An empty saved email leaves the
        // field as the layout set it.
        if (intent.hasExtra("email")) {
            emailField.setText(intent.getStringExtra("email"));
        } else {
            String savedEmail = AppUtils.getSavedEmail(SignupActivity.this);
            if (!savedEmail.equals("")) {
                emailField.setText(savedEmail);
            }
        }

        firstNameField.setOnEditorActionListener(new FocusNextListener(this));
        lastNameField.setOnEditorActionListener(new SubmitActionListener(this));
        passwordField = (EditText) findViewById(R.id.signup_password);
        confirmPasswordField = (EditText) findViewById(R.id.signup_password2);
        errorView = (TextView) findViewById(R.id.signup_error);
        TextView view = (TextView) findViewById(R.id.tvEua);
        view.setText(Html.fromHtml("ساختن حساب کاربری و استفاده از نوراوا به معنای موافقت شما با <a href=\"http://www.bookshop.example/go/23\">شرایط استفاده از خدمات</a> و <a href=\"http://www.bookshop.example/go/24\">سیاست\u200cهای حریم شخصی</a> نوراوا است."));
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // The asset font is applied to every view under the content root and to the toolbar. The
        // three lines after it then reset the email and both password fields to the default
        // typeface in normal style.
        FontApplier fontApplier = new FontApplier(getAssets(), "iransans.ttf");
        fontApplier.applyFont((ViewGroup) findViewById(android.R.id.content));
        fontApplier.applyFont(toolbar);
        emailField.setTypeface(null, Typeface.NORMAL);
        passwordField.setTypeface(null, Typeface.NORMAL);
        confirmPasswordField.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * One encoder is shared by all instances. canEncode is false as soon as any character lies
     * outside US-ASCII, so "pass۱۲" fails while "pass12" passes.
     */
    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

    Boolean isAsciiOnly(String string) {
        return asciiEncoder.canEncode(string);
    }

    /**
     * progressDialog is assigned only in showProgress, so this must follow a showProgress call. If
     * the dialog is already gone, nothing happens.
     */
    void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
    }

    /**
     * Builds a warning dialog that the back key cannot dismiss; its single button uses
     * DialogDismissListener.
     */
    void showAlert(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignupActivity.this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(R.drawable.ic_action_warning);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("ادامه", new DialogDismissListener(SignupActivity.this));

        // The message view is looked up only after show(), once the dialog's views exist, and then
        // given the asset font.
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
        dialog.getWindow().getAttributes();
        ((TextView) dialog.findViewById(android.R.id.message)).setTypeface(Typeface.createFromAsset(getAssets(), "iransans.ttf"));
    }

    public void handleSignupResponse(JSONObject json) {
        try {
            String message;
            dismissProgress();
            if (json != null) {

                // "0", "2" and "10" are error codes. Any other value, for example "abc123", is
                // taken as success and stored as TokenID.
                if (json.getString(resultKey) != null) {
                    String result = json.getString(resultKey);

                    if (result.equals("0")) {
                        // an account with this email already exists
                        message = "حساب کاربری دیگری با این ایمیل وجود دارد";
                        errorView.setText(message);
                    } else {
                        if (result.equals("2")) {
                            message = "به نظر می\u200cرسد ایمیل خود را اشتباه وارد کرده اید";
                            emailOk = false;
                            errorView.setText(message);
                        } else {


                            if (result.equals("10")) {
                                message = "خطای سرویس دهنده";
                                errorView.setText(message);
                            } else {

                                // success: the result is the token; the email is stored encrypted
                                prefs.edit().putString("TokenID", result).apply();
                                // Name and AccountId are read with getString. If either key is
                                // missing, a JSONException jumps to the catch, and any preferences
                                // written before it stay saved, TokenID first.
                                prefs.edit().putString("Name", json.getString(nameKey)).apply();
                                // The key is the device salt joined with the suffix from AppConfig,
                                // so the stored email can only be decrypted with the same salt.
                                prefs.edit().putString("Email", AppConfig.encryptToBase64(emailField.getText().toString().trim().toLowerCase(), deviceSalt + AppConfig.getKeyString())).apply();
                                prefs.edit().putString("AccountId", json.getString("AccountId")).apply();
                                showAlert("ثبت نام با موفقیت انجام شد", "\u062a\u0648\u062c\u0647: \u0627\u064a\u0645\u06cc\u0644\u06cc \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u062f\u0647 \u0627\u0633\u062a \u06a9\u0647 \u0628\u0627\u064a\u062f \u0631\u0648\u06cc \u0644\u06cc\u0646\u06a9 \u0641\u0639\u0627\u0644 \u0633\u0627\u0632\u06cc \u06a9\u0644\u06cc\u06a9 \u0643\u0646\u06cc\u062f \u062a\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u062a\u0643\u0645\u06cc\u0644 \u0634\u0648\u062f.");

                            }
                        }
                    }
                } else {
                    errorView.setText("خطای سرویس دهنده");
                }
            } else {
                errorView.setText("خطای سرویس دهنده");
            }
        } catch (JSONException e) {
            // Also reached when the reply has no Result key, because getString throws on a missing
            // key.
            errorView.setText("خطای نامشخص");

        }
    }

    void showProgress(String msg) {
        // Indeterminate dialog with an empty title. Each call replaces the field, which
        // dismissProgress later reads.
        progressDialog = ProgressDialog.show(SignupActivity.this, "", msg, true);
    }

    /**
     * Every field is checked on each click, so each one shows or clears its own error at once. ok
     * only decides whether the request is sent.
     */
    public void btnSignupClick(View view) {
        Boolean ok = true;
        if (firstNameField.getText().toString().trim().equals("")) {
            firstNameField.setError("الزامی");
            ok = false;
        } else {
            firstNameField.setError(null);
        }
        if (lastNameField.getText().toString().trim().equals("")) {
            lastNameField.setError("الزامی");
            ok = false;
        } else {
            lastNameField.setError(null);
        }
        if (!isValidEmail(emailField.getText())) {
            emailField.setError("لطفا ایمیل معتبر وارد کنید");
            ok = false;
        } else {
            emailField.setError(null);
        }
        String pwd = passwordField.getText().toString();
        String pwd2 = confirmPasswordField.getText().toString();
        // Length must be 4 to 20 inclusive. A 3- or 21-character password fails here, both
        // password fields get errors, and the ASCII and match checks are skipped.
        if (!(pwd.length() >= 4) || !(pwd.length() <= 20)) {
            passwordField.setError("رمز عبور باید بین \u06f4 تا \u06f2\u06f0 کاراکتر باشد");
            confirmPasswordField.setError("تکرار رمز عبور صحیح نمی باشد");
            ok = false;
        } else if (!isAsciiOnly(pwd)) {
            passwordField.setError("کاراکتر و اعداد فارسی مجاز نمی باشد");
            ok = false;
        } else if (!pwd.equals(pwd2)) {
            confirmPasswordField.setError("تکرار رمز عبور صحیح نمی باشد");
            ok = false;
        }
        if (ok) {
            // Without a network, no dialog or task is started and only the error text is set.
            if (AppConfig.isNetworkAvailable(getApplicationContext())) {
                showProgress("لطفا منتظر بمانید...");
                SignupTask signupTask = new SignupTask(this);
                // Argument order is first name, last name, email, password, salt. The email is
                // trimmed and lowercased here, and stored the same way after success.
                // The password is sent as typed, the text its length, ASCII and match checks used.
                signupTask.execute(firstNameField.getText().toString().trim(), lastNameField.getText().toString().trim(), emailField.getText().toString().trim().toLowerCase(), pwd, deviceSalt);
            } else {
                errorView.setText("\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in initViews, closes the activity, and true marks
            // the event as handled.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
