package com.eltator.sase.models.entities;

import java.util.List;

import lombok.Setter;

/**
 * Software items of a posture-profile section.
 */
@Setter
public class SoftwareList {

    private List<Software> items;
}
