/*
 * Device details for the posture report: the model and security flags, each readable, plus
 * identifiers and app lists that can only be set.
 */
package com.eltator.sase.models.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * Posture-profile device details: model and security flags.
 */
@Setter
public class Mobile {

    @Getter
    private String model;

    @Getter
    private boolean biometricSupport;

    @Getter
    private boolean passcode;

    @Getter
    private boolean jailBroken;

    @Getter
    private boolean diskEncrypted;

    /**
     * From here down, setters only.
     */
    private String imei;

    private String phoneNumber;

    private String checkInTime;

    private AppList apps;

    private MalwareList malwareApps;
}
