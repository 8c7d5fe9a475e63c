package com.eltator.sase.models.entities;

import lombok.Setter;

/**
 * A posture-profile section that lists the software found for it.
 */
@Setter
public class SoftwareSection {

    private SoftwareList softwares;
}
