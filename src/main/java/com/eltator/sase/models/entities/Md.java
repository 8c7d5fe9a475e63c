package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * One metadata line: name and value.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Md {

    private String name;

    private String val;
}
