package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Posture-agent settings of an enterprise; the client only checks that it is present.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EIPAgentProfile {
}
