package com.eltator.sase.enums;

/**
 * Logcat priority filter for the system log export.
 */
public enum LogType {
    Error, Warn, Info, Debug, All
}
