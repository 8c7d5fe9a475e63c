package com.eltator.sase.enums;

/**
 * Always-on fail mode, stored and compared by name ("Open"/"Close"). The order is the spinner
 * order in TroubleshootActivity: Open at 0, Close at 1.
 */
public enum FailMode {
    Open, Close
}
