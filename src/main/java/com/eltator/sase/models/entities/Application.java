package com.eltator.sase.models.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;

/**
 * An application for traffic steering; its Android package names are under android.paths.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Application {

    private Android android;

    /**
     * The Android side of an application.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Android {
        private Paths paths;
    }

    /**
     * Package names.
     */
    @Getter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Paths {
        private List<String> pathList;
    }
}
