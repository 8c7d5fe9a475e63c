package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;

/**
 * Name/value lines shown above a notification's body.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata {

    private List<Md> mdList;
}
