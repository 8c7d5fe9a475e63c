package com.eltator.sase.models.entities;

import lombok.Getter;

/**
 * Password-reset service reply (JSON).
 */
@Getter
public class ApiResponse {

    private OtpData data;
}
