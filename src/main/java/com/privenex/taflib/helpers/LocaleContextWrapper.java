package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use a chosen language, e.g. for Activity.attachBaseContext.
 */
public class LocaleContextWrapper extends ContextWrapper {
    public static String TAG = LocaleContextWrapper.class.getSimpleName();

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * A context using the language (e.g. "en"); a null or empty language returns the context as
     * it is, so the system language applies.
     */
    public static Context wrap(Context context, String language) {
        if (language == null || language.isEmpty())
            return context;

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }
}
