package com.eltator.sase.models.entities;

/**
 * Posture-profile section for health agent software.
 */
public class HealthAgent extends SoftwareSection {
}
