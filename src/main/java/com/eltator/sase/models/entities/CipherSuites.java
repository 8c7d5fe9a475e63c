package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;

/**
 * Cipher suite names of a DTLS or TLS tunnel.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class CipherSuites {

    private List<String> cipherSuiteList;
}
