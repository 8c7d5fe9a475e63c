package com.eltator.sase.models.entities;

/**
 * Posture-profile section for firewall software.
 */
public class Firewall extends SoftwareSection {
}
