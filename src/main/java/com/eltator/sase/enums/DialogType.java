package com.eltator.sase.enums;

/**
 * Look of a dialog built by DialogHelper: its icon and button style.
 */
public enum DialogType {
    GENERAL, GENERAL_WITH_TICK, SUCCESS, ERROR, WARNING
}
