package com.eltator.sase.enums;

/**
 * App log levels as shown in the troubleshoot spinner; the names are the shown and stored text.
 */
public enum LoggerDisplayLevel {
    Low, Medium, High
}
