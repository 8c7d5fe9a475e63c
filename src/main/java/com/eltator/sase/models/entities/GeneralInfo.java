/*
 * OS and user details for the posture report; every field can be set, but only osMajor and
 * userName have getters.
 */
package com.eltator.sase.models.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * Posture-profile OS and user details.
 */
@Setter
public class GeneralInfo {

    private String osProduct;

    @Getter
    private String osMajor;

    private String osMinor;

    private String osVendor;

    private String hostName;

    @Getter
    private String userName;
}
