/*
 * Gathers one device's posture report into sections: device details, OS and user info, report
 * context, and one software section per category. Every section can be set, but only five can be
 * read back through getters.
 */
package com.eltator.sase.models.entities;

import lombok.Getter;
import lombok.Setter;

/**
 * Device posture profile, read from and written as JSON (and sent as XML under an eip root).
 */
@Setter
public class EipProfile {

    @Getter
    private DiskEncryption diskEncryption;

    @Getter
    private HealthAgent healthAgent;

    @Getter
    private GeneralInfo generalInfo;

    @Getter
    private Mobile mobile;

    @Getter
    private Context context;

    /**
     * The sections from here down have setters only, no getters.
     */
    private Antimalware antimalware;

    private Firewall firewall;

    private DiskBackup diskBackup;

    private SoftwareContainer softwareContainer;

    private PatchManagement patchManagement;

    private PublicFileSharing publicFileSharing;

    private Antiphishing antiphishing;

    private Browser browser;

    private VirtualMachine virtualMachine;

    private CloudStorage cloudStorage;

    private Messenger messenger;

    private RemoteControl remoteControl;
}
