package com.eltator.sase.models.entities;

/**
 * Posture-profile section for software container software.
 */
public class SoftwareContainer extends SoftwareSection {
}
