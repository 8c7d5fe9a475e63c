package com.eltator.sase.models.entities;

import lombok.Getter;

/**
 * JSON error body; a non-empty error marks it as one.
 */
@Getter
public class ErrorResponse {

    private String error;

    private String message;

    private String errorMessage;
}
