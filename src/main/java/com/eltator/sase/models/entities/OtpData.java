package com.eltator.sase.models.entities;

import lombok.Getter;

/**
 * The user name a reset code was sent for and the code's lifetime.
 */
@Getter
public class OtpData {

    private String username;

    /**
     * Seconds the code stays valid.
     */
    private int expiryCount;
}
