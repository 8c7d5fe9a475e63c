package com.eltator.sase.models.entities;

/**
 * Posture-profile section for cloud storage software.
 */
public class CloudStorage extends SoftwareSection {
}
