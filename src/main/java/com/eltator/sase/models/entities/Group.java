package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * A gateway group's name and URL.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {

    private String name;

    private String url;
}
