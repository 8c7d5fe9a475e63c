package com.eltator.sase.models.entities;

/**
 * Posture-profile section for messenger software.
 */
public class Messenger extends SoftwareSection {
}
