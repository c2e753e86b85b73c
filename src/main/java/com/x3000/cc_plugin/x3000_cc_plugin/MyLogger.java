/*
 * Appends timestamped, level-tagged lines to a text file in app-private storage, and implements
 * the ILogger interface on top of that. The constructor resolves the file location into a static
 * field that every instance shares, so creating a new instance re-points all instances at the
 * directory of the new context. Each logging method that has a body passes its text to logToFile,
 * which opens the file in append mode, writes one line and closes it again on every call. I/O
 * failures are reported to Android logcat under the same tag and are not thrown to the caller.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

import android.content.Context;
import android.util.Log;

import at.evronix.pos.logger.ILogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLogger implements ILogger {

    private static final String LOG_TAG = "LocalLogger";
    private static final String LOG_FILE_NAME = "cc_app_log.txt";
    private static final String LOG_DIR = "x3000logs";
    /**
     * Shared by all instances. It is null until initLogFile reaches its assignment, and logToFile,
     * getLogFilePath and ensureLogFileExists each test it for null before using it.
     */
    private static File logFile;

    public MyLogger(Context context) {
        // Initialize log file upon instantiation
        initLogFile(context);
    }

    /**
     * Tries the app-private "flutter" directory first, and falls back to the files directory only
     * when mkdirs fails there. Every exception is caught and logged, so the constructor does not
     * throw. In that case logFile stays null, or keeps the path set by an earlier instance.
     */
    private void initLogFile(Context context) {
        try {
            // App-private "flutter" directory
            File flutterDir = context.getDir("flutter", Context.MODE_PRIVATE);

            // Create log directory inside the "flutter" directory
            File directory = new File(flutterDir, LOG_DIR);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.e(LOG_TAG, "Failed to create log directory");

                    // Fall back to the app's files directory
                    directory = new File(context.getFilesDir(), LOG_DIR);
                    if (!directory.exists()) {
                        // Whether or not this succeeds, logFile is still assigned below. Later
                        // writes then report their own IOException if the folder is missing.
                        directory.mkdirs();
                    }
                }
            }

            // Create log file
            logFile = new File(directory, LOG_FILE_NAME);

            // Ensure parent directories exist
            File parentDir = logFile.getParentFile();
            // This is usually already satisfied by the steps above. It makes one more attempt when
            // both directory attempts left the folder missing.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            Log.i(LOG_TAG, "Log file location: " + logFile.getAbsolutePath());

            // Writing does not depend on this, because FileWriter in append mode creates a missing
            // file. It only makes the file exist right after construction.
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    Log.i(LOG_TAG, "Created new log file: " + logFile.getAbsolutePath());
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to create log file", e);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to initialize log file", e);
        }
    }

    @Override
    public void info(Object message) {
        // message must not be null, because toString is called on it unconditionally. The same
        // holds for every overload below.
        logToFile("INFO", message.toString());
    }

    @Override
    public void info(Object message, Throwable t) {
        logToFile("INFO", message.toString());
    }

    @Override
    public void warn(Object message) {
        logToFile("WARNING", message.toString());
    }

    @Override
    public void warn(Object message, Throwable t) {
        logToFile("WARNING", message.toString());
    }

    @Override
    public void debug(Object message) {
    }

    @Override
    public void debug(Object message, Throwable t) {
    }

    @Override
    public void error(Object message) {
        logToFile("ERROR", message.toString());
    }

    @Override
    public void error(Object message, Throwable t) {
        // The stack trace follows a newline, so the entry spans several lines and only the first
        // of them carries the timestamp and level prefix.
        logToFile("ERROR", message.toString() + "\n" + Log.getStackTraceString(t));
    }

    @Override
    public void fatal(Object message) {
        logToFile("FATAL", message.toString());
    }

    @Override
    public void fatal(Object message, Throwable t) {
        logToFile("FATAL", message.toString() + "\n" + Log.getStackTraceString(t));
    }
    // Public method to write log to file
    public void logInfo(String message) {
        logToFile("INFO", message);
    }

    // Public method to write debug log to file
    public void logDebug(String message) {
        // Unlike the ILogger debug overloads, which have empty bodies, this method writes a DEBUG
        // line.
        logToFile("DEBUG", message);
    }

    // Public method to write error log to file
    public void logError(String message) {
        logToFile("ERROR", message);
    }

    // Method to retrieve the log file path
    public String getLogFilePath() {
        return logFile != null ? logFile.getAbsolutePath() : null;
    }

    // Method to ensure the log file exists
    public void ensureLogFileExists() {
        // Lets callers recreate the file and its folder after they have been deleted. It does
        // nothing if initialization never assigned a path.
        if (logFile == null) {
            return;
        }

        try {
            File parentDir = logFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to ensure log file exists", e);
        }
    }

    // Private method to write message to the log file
    private void logToFile(String level, String message) {
        // Ensure the log file is initialized
        if (logFile == null) {
            // Without a resolved file the message is dropped, and this logcat entry is the only
            // record that it happened.
            Log.e(LOG_TAG, "Log file is not initialized");
            return;
        }

        // Format the current date and time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Uses the device's default locale and time zone. A new formatter is built on each call,
        // so calls never share a SimpleDateFormat instance.
        String timeStamp = sdf.format(new Date());

        // Create log message
        String logMessage = String.format("%s %s/%s: %s", timeStamp, level, LOG_TAG, message);

        // Write log message to the file
        try (FileWriter writer = new FileWriter(logFile, true)) {
            // The writer is opened with append set to true and is closed by try-with-resources
            // after one line, so earlier content is kept and no handle stays open between calls.
            // FileWriter encodes with the platform default charset.
            writer.append(logMessage).append("\n");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to write log message to file", e);
        }
    }
}
