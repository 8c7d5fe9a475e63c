package com.eltator.sase.models.entities;

/**
 * Posture-profile section for public file sharing software.
 */
public class PublicFileSharing extends SoftwareSection {
}
