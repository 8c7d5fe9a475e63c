package com.eltator.sase.models.responses;

import com.eltator.sase.models.entities.Notifications;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;

/**
 * XML message received over the notification WebSocket.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationResponse {

    private Notifications notifications;
}
