package com.eltator.sase.models.entities;

import java.util.List;

import lombok.Setter;

/**
 * Installed apps reported in the posture profile (sent empty).
 */
@Setter
public class AppList {

    private List<String> apps;
}
