package com.eltator.sase.models.entities;

/**
 * Posture-profile section for remote control software.
 */
public class RemoteControl extends SoftwareSection {
}
