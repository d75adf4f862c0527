/*
 * Keeps a running, timestamped text log in a preferences store and hands it to an email app
 * through an Android send chooser. Lines are appended with addLog, which the callback from
 * getLogCallback also feeds, and are read back whole with getLog. Every sendEmail overload ends in
 * the four-argument form, which puts a device and app header in front of the text. The no-argument
 * form writes the log to a cache file, attaches it, and then empties the stored log.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.privenex.taflib.Gtaf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogReporter extends BasePrefsHelperMultiProcess {
    public String KEY_LOGS = "keyLogs";
    private static LogReporter sInstance = null;

    /**
     * Builds one shared instance from the library context on first use; synchronized so that
     * concurrent first calls still create only one.
     */
    public static synchronized LogReporter i()
    {
        if (sInstance == null)
            sInstance = new LogReporter(Gtaf.getContext());

        return sInstance;
    }

    public LogReporter(Context ctx){
        super(ctx);

        // Declares the log key as a string type before any put or getString uses it.
        setPrefType(KEY_LOGS, TYPE_STRING);
    }

    public void clear(){
        setLog("");
    }

    public void setLog(String log){
        put(KEY_LOGS, log);
    }

    public String getLog(){
        return getString(KEY_LOGS, "");
    }

    public void addLog(String str){
            // "hh" is a 12-hour clock with no AM/PM marker, so 3:05:07.042 PM becomes
            // "03:05:07:042".
            String stringDate = new SimpleDateFormat("hh:mm:ss:SSS").format(new Date());
            // Each call rereads and rewrites the whole log, so the cost grows with the log's
            // length. An empty store starts from "".
            String log = getLog() + stringDate + " > " + str+"\n";
            put(KEY_LOGS, log);
    }


    @Override
    protected String getSharedPreferencesName() {
        return "logReport";
    }

    public void sendEmail(String dest, String subject) {
        sendEmail(dest, subject, getLog());
    }

    public void sendEmail(String dest, String subject, Uri uri) {
        sendEmail(dest, subject, null,  uri);
    }

    public void sendEmail(String dest, String subject, String log) {
        sendEmail(dest, subject, log,  null);
    }

    public void sendEmail(String dest, String subject, String log, Uri uri) {
        System.out.println("sending log...");
        if (uri != null)
            System.out.println(" Uri : "+uri.toString());
        System.out.println(dest);
        System.out.println(subject);
        if (log != null)
            System.out.println(log);

        String header = getLogHeader();
        // The body always holds the header. The log follows a dashed divider only when it is
        // non-null, so the Uri-only overload sends just the header.
        String body = header;
        if (log != null){
            body = body + "\n\n----------------\n\n" +
                    log;
        }

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{dest});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            if (uri != null) {
                // Lets the receiving app read the attached content Uri.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both intents carry NEW_TASK so the chooser can start from a non-activity context.
        Gtaf.getContext().startActivity(Intent.createChooser(emailIntent, "Send Email").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    public void sendLog(String log) {
        String appName = AppHelper.getAppName(Gtaf.getContext());
        String recipient = "support@mail.example";
        String subject = "Log [" + appName + "]";

        sendEmail(recipient, subject, log);
    }

    public void sendEmail() {

        String appName = AppHelper.getAppName(Gtaf.getContext());
        String subject = "Logs [" + appName + "]";
        Uri uri = null;

        try {


            final File file = File.createTempFile("logs_", ".txt", mContext.getExternalCacheDir());
            file.deleteOnExit();

            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(getLog().getBytes());
                stream.flush();
            }

            // Makes the file readable by other apps, which the plain file Uri branch relies on.
            file.setReadable(true, false);

            // From Android N, a FileProvider content Uri is used in place of a file Uri. Its
            // authority must match a provider declared as the package name plus ".fileProvider".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".fileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }


            sendEmail("support@mail.example", subject,uri);
        } catch (Exception e) {
            LogHelper.logx(e);
            sendEmail("support@mail.example", subject, getLog());
        }

        // Runs after either branch, once the chooser has been launched, whether or not an email is
        // actually sent.
        clear();
    }

    public String getLogHeader() {
        PackageManager manager = Gtaf.getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    Gtaf.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }

        String model = Build.MODEL;
        // Avoids repeating the maker's name. With MODEL "Pixel 7" and MANUFACTURER "Google", the
        // result is "Google Pixel 7". The check is case-sensitive.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        String header = "Android version : " + Build.VERSION.SDK_INT + "\n"
                + "Device : " + model + "\n"
                + "App version : " + (info == null ? "(null)" : info.versionCode) + "\n"
                + "Language : "+ Locale.getDefault().getDisplayLanguage();

        return header;
    }

    public LogHelper.LogCallback getLogCallback(){
        return new LogHelper.LogCallback() {
            @Override
            public void onLog(String text) {
                addLog(text);
            }
        };
    }
}
