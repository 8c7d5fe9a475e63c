package com.eltator.sase.models.entities;

/**
 * Posture-profile section for virtual machine software.
 */
public class VirtualMachine extends SoftwareSection {
}
