package com.eltator.sase.models.entities;

/**
 * Posture-profile section for patch management software.
 */
public class PatchManagement extends SoftwareSection {
}
