package com.eltator.sase.models.entities;

/**
 * Posture-profile section for antiphishing software.
 */
public class Antiphishing extends SoftwareSection {
}
