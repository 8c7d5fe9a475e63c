package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A list of host names or addresses.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hosts {

    private List<String> hostList;
}
