package com.eltator.sase.models.entities;

/**
 * One software item of a posture-profile section; the client sends it empty.
 */
public class Software {
}
