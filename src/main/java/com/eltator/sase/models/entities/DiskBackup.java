package com.eltator.sase.models.entities;

/**
 * Posture-profile section for disk backup software.
 */
public class DiskBackup extends SoftwareSection {
}
