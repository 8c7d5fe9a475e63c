/*
 * Holds the body of a pre-registration request, which Gson turns into JSON using the snake_case
 * key in each @SerializedName. The request id and private IP are read from the shared preference
 * store once, when the object is built, so later preference changes do not reach an existing
 * instance. The remaining accessors expose the action, client version and device details under
 * other names without adding fields, so Gson does not serialize them.
 */
package com.eltator.sase.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.utils.GeneralUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class PreRegisterRequest {

    @Setter
    @SerializedName("action")
    private String action = "preregister";

    /**
     * No setter is generated, so the request id can only come from the preference store, and a
     * missing key gives an empty string.
     */
    @SerializedName("reqid")
    private String requestID = SaseApplication.getPreferenceStore().getString("pref_request_id", "");

    @Setter
    @SerializedName("private_ip")
    private String privateIp = SaseApplication.getPreferenceStore().getString("private_ip", "");

    @SerializedName("cb_url")
    private String cbUrl = "com.example.trustedconnection://secureAccessClient";

    @SerializedName("ent_name")
    private String entName;

    @SerializedName("username")
    private String username;

    /**
     * Starts true here, while the register request leaves it false until set.
     */
    @SerializedName("look_for_best")
    private boolean lookForBest = true;

    @SerializedName("os_type")
    private String osType = "Android";

    @SerializedName("os_version")
    private String osVersion = Build.VERSION.RELEASE;

    @SerializedName("client_version")
    private String clientVersion = "7.5.16";

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("cookie")
    private String cookie;

    @SerializedName("uuid")
    private String uuid;

    /**
     * The action under the name the auto pre-register call uses.
     */
    public String getRequestType() {
        return action;
    }

    /**
     * Writes the same field as the Lombok setAction, so the serialized action value is whichever
     * of the two was called last.
     */
    public void setRequestType(String requestType) {
        action = requestType;
    }

    public String getAppVersion() {
        return clientVersion;
    }

    /**
     * The stored device id (pref_device_mac), created on first use.
     */
    public String getDeviceId() {
        // Not backed by a field, so this value never appears in the serialized body.
        return GeneralUtils.getDeviceMac();
    }

    /**
     * Manufacturer(model).
     */
    public String getDeviceName() {
        return GeneralUtils.getDeviceModel();
    }

}
