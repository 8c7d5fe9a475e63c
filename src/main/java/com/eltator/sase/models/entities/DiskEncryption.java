package com.eltator.sase.models.entities;

/**
 * Posture-profile section for disk encryption software.
 */
public class DiskEncryption extends SoftwareSection {
}
