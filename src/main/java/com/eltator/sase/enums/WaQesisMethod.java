package com.eltator.sase.enums;

/**
 * Posture queries sent to the posture SDK session as {"input":{"method":id}}; EipProfileHelper
 * matches the answers by constant name.
 */
public enum WaQesisMethod {
    PASSWORD_LOCK(1), ENCRYPTION(2), OS_INFO(3);

    public final int id;

    WaQesisMethod(int id) {
        this.id = id;
    }
}
