package com.eltator.sase.models.entities;

/**
 * Posture-profile section for browser software.
 */
public class Browser extends SoftwareSection {
}
