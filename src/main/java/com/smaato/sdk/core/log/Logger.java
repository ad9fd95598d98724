package com.smaato.sdk.core.log;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes the SDK's messages to the Android log, tagged with their domain.
 */
public class Logger {
    public void error(@NonNull LogDomain domain, @NonNull String format, Object... args) {
        // A format with more specifiers than args throws MissingFormatArgumentException.
        Log.e(domain.name(), String.format(format, args));
    }
}
