package net.lanvarel.nanoStream.streamer;

/**
 * Logging settings of the streamer. The native side receives a LogLevel as its ordinal, so the
 * order of the constants is part of that call.
 */
public class Logging {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }
}
