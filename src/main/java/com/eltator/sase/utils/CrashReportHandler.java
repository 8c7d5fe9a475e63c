package com.eltator.sase.utils;

/**
 * Custom {@link Thread.UncaughtExceptionHandler} that captures uncaught exceptions,
 * formats them into a detailed crash report, logs it, and then delegates to the
 * previously registered default handler.
 * <p>
 * The formatted report includes:
 * <ul>
 *   <li>Exception message</li>
 *   <li>Stack trace</li>
 *   <li>Cause (if available)</li>
 * </ul>
 * </p>
 * <p>
 * Example:
 * CrashReportHandler handler = new CrashReportHandler();
 * Thread.setDefaultUncaughtExceptionHandler(handler);
 * </p>
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private static String lastReport = "";
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Captures whichever handler is the default at construction time. Construct it before
     * installing it, or it would delegate to itself.
     */
    public CrashReportHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StackTraceElement[] arr = exception.getStackTrace();
        String report = exception.toString() + "\n\n";

        // Stack Trace
        report += "--------- Stack trace ---------\n\n";
        for (StackTraceElement traceElement : arr) {
            report += "    " + traceElement.toString() + "\n";
        }

        // Cause
        report += "\n--------- Cause ---------\n\n";
        // Only the direct cause is added; deeper causes in the chain are left out.
        Throwable cause = exception.getCause();
        if (cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (StackTraceElement traceElement : arr) {
                report += "    " + traceElement.toString() + "\n";
            }
        }
        report += "-------------------------------\n\n";

        // Log the report (if different from last log)
        if (!lastReport.equals(report)) {
            lastReport = report;
            AppLogger.error("CrashReport", report);
        }

        // Pass to the default handler
        defaultHandler.uncaughtException(thread, exception);
    }
}
