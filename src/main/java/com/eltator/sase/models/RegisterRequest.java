/*
 * Holds the body of a registration request for Gson, keyed by each field's @SerializedName. Most
 * fields have setters. The private IP is seeded from the preference store at construction and is
 * an empty string if unset, while the OS details, client version and callback URL are fixed.
 */
package com.eltator.sase.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.eltator.sase.SaseApplication;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class RegisterRequest {

    @Setter
    @SerializedName("action")
    private String action = "register";

    @Setter
    @SerializedName("private_ip")
    private String privateIp = SaseApplication.getPreferenceStore().getString("private_ip", "");

    @Setter
    @SerializedName("public_ip")
    private String publicIp;

    @SerializedName("cb_url")
    private String cbUrl = "com.example.trustedconnection://secureAccessClient";

    @Setter
    @SerializedName("ent_name")
    private String entName;

    @Setter
    @SerializedName("username")
    private String username;

    /**
     * Has no initializer, so it is sent as false unless set.
     */
    @Setter
    @SerializedName("look_for_best")
    private boolean lookForBest;

    @SerializedName("os_type")
    private String osType = "Android";

    @SerializedName("os_version")
    private String osVersion = Build.VERSION.RELEASE;

    @SerializedName("client_version")
    private String clientVersion = "7.5.16";

    @Setter
    @SerializedName("latitude")
    private String latitude;

    @Setter
    @SerializedName("longitude")
    private String longitude;

    @Setter
    @SerializedName("otp")
    private String otp;

    @Setter
    @SerializedName("uid")
    private String uid;

    @Setter
    @SerializedName("eap_id")
    private String eapId;

    /**
     * These three fields are package-private rather than private, and Lombok still generates
     * getters and setters for them.
     */
    @Setter
    @SerializedName("preferred_gw_fqdn")
    String preferredGwFqdn;

    @Setter
    @SerializedName("preferred_gw_ip")
    String preferredGwIp;

    @Setter
    @SerializedName("tunnel_ip")
    String preferredTunnelIp;

    /**
     * Has no setter, so every request is sent with qr_over_mail true.
     */
    @SerializedName("qr_over_mail")
    private boolean qrOverMail = true;

    /**
     * Alias of setPreferredTunnelIp, and both write the field serialized as tunnel_ip.
     */
    public void setTunnelIp(String tunnelIp) {
        preferredTunnelIp = tunnelIp;
    }

}
