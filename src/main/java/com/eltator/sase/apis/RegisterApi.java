/*
 * Declares the portal calls of registration as Retrofit methods: pre-registration, registration,
 * OTP generation and verification, profile re-sync, and a certificate download. All but
 * downloadCert GET the same portal path and differ only in their action and their set of query
 * parameters. The action is an argument in every one of them except registerOtpVerify, where it is
 * fixed in the path. Every argument travels in the query string, with booleans as "true" or
 * "false", and a null argument is left out. downloadCert takes a full URL through @Url, so it does
 * not use the base URL. @Streaming hands the body back unbuffered, so the caller must read and
 * close it.
 */
package com.eltator.sase.apis;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit interface for the enterprise portal (registration). Like ConnectApi, paths start with
 * "/" and resolve against the host of the base URL; answers are XML returned as a String.
 */
public interface RegisterApi
{
    /**
     * The last argument is sent as auto_logon in its text form: callers pass the MDM flag or the
     * MDM enterprise name.
     */
    @GET("/secure-access/services/portal")
    Call<String> preRegister(@Query("action") String action,
                             @Query("reqid") String reqid,
                             @Query("private_ip") String privateIpSubnet,
                             @Query("cb_url") String cb_url,
                             @Query("ent_name") String enterpriseName,
                             @Query("username") String username,
                             @Query("look_for_best") boolean lookForBest,
                             @Query("os_type") String osType,
                             @Query("os_version") String osVersion,
                             @Query("client_version") String clientVersion,
                             @Query("latitude") String latitude,
                             @Query("longitude") String longitude,
                             @Query("cookie") String cookie,
                             @Query("uuid") String uuid,
                             @Query("detect_trusted_network") boolean trustedNetwork,
                             @Query("force_auth") boolean forceAuth,
                             @Query("autosync") boolean autosync,
                             @Query("device_mac") String deviceMac,
                             @Query("qr_over_mail") boolean qrOverMail,
                             @Query("api_version") int apiVersion,
                             @Query("device_name") String deviceName,
                             @Query("device_id") String deviceId,
                             @Query("auto_logon") Object autoLogon);

    /**
     * Registration with Basic credentials; the action comes from the caller ("register").
     */
    @GET("/secure-access/services/portal")
    Call<String> login(@Query("action") String action,
                       @Query("reqid") String reqid,
                       @Query("private_ip") String privateIpSubnet,
                       @Query("cb_url") String cb_url,
                       @Query("ent_name") String enterpriseName,
                       @Query("username") String username,
                       @Query("look_for_best") boolean lookForBest,
                       @Query("os_type") String osType,
                       @Query("os_version") String osVersion,
                       @Query("client_version") String clientVersion,
                       @Query("latitude") String latitude,
                       @Query("longitude") String longitude,
                       @Query("qr_over_mail") boolean qrOverMail,
                       @Query("autosync") boolean autosync,
                       @Query("api_version") int apiVersion,
                       @Query("device_name") String deviceName,
                       @Query("device_id") String deviceId);

    /**
     * OTP generation takes the same arguments in the same order as login, except that it has no
     * autosync, so no autosync parameter is sent. The action string comes from the caller. Most
     * arguments are Strings bound by position, so swapping two of them still compiles but sends
     * each value under the other's name. For example, enterpriseName could land in ent_name's
     * neighbour username. qrOverMail and apiVersion come after longitude and are the only
     * arguments that are not Strings.
     */
    @GET("/secure-access/services/portal")
    Call<String> registerOtpGen(@Query("action") String action,
                                @Query("reqid") String reqid,
                                @Query("private_ip") String privateIpSubnet,
                                @Query("cb_url") String cb_url,
                                @Query("ent_name") String enterpriseName,
                                @Query("username") String username,
                                @Query("look_for_best") boolean lookForBest,
                                @Query("os_type") String osType,
                                @Query("os_version") String osVersion,
                                @Query("client_version") String clientVersion,
                                @Query("latitude") String latitude,
                                @Query("longitude") String longitude,
                                @Query("qr_over_mail") boolean qrOverMail,
                                @Query("api_version") int apiVersion,
                                @Query("device_name") String deviceName,
                                @Query("device_id") String deviceId);

    /**
     * OTP verification has action=register_otp_verify fixed in its path, so unlike the other
     * portal calls it takes no action argument. It opens with privateIpSubnet and then reqid,
     * which is the reverse of the others' reqid-then-private_ip order. The otp and uid values sit
     * between longitude and qrOverMail, and Retrofit appends them after the fixed action in the
     * declared order. A call written by copying login's argument list must therefore be reordered.
     * The Strings are matched only by position, so a mismatch compiles yet sends each value under
     * the wrong name.
     */
    @GET("/secure-access/services/portal?action=register_otp_verify")
    Call<String> registerOtpVerify(@Query("private_ip") String privateIpSubnet,
                                   @Query("reqid") String reqid,
                                   @Query("cb_url") String cb_url,
                                   @Query("ent_name") String enterpriseName,
                                   @Query("username") String username,
                                   @Query("look_for_best") boolean lookForBest,
                                   @Query("os_type") String osType,
                                   @Query("os_version") String osVersion,
                                   @Query("client_version") String clientVersion,
                                   @Query("latitude") String latitude,
                                   @Query("longitude") String longitude,
                                   @Query("otp") String otp, @Query("uid") String uid,
                                   @Query("qr_over_mail") boolean qrOverMail,
                                   @Query("autosync") boolean autosync,
                                   @Query("api_version") int apiVersion,
                                   @Query("device_name") String deviceName,
                                   @Query("device_id") String deviceId);

    /**
     * Profile re-sync; the action comes from the caller ("autopreregister").
     */
    @GET("/secure-access/services/portal")
    Call<String> autoPreRegister(@Query("action") String action,
                                 @Query("reqid") String reqid,
                                 @Query("client_version") String clientVersion,
                                 @Query("device_mac") String deviceMac,
                                 @Query("ent_name") String enterpriseName,
                                 @Query("username") String username,
                                 @Query("os_type") String osType,
                                 @Query("os_version") String osVersion,
                                 @Query("private_ip") String privateIpSubnet,
                                 @Query("device_model") String deviceModel,
                                 @Query("latitude") String latitude,
                                 @Query("longitude") String longitude,
                                 @Query("cookie") String cookie,
                                 @Query("uuid") String uuid,
                                 @Query("look_for_best") boolean lookForBest,
                                 @Query("autosync") boolean autosync,
                                 @Query("qr_over_mail") boolean qrOverMail,
                                 @Query("api_version") int apiVersion,
                                 @Query("device_name") String deviceName,
                                 @Query("device_id") String deviceId,
                                 @Query("auto_logon") boolean autoLogon);

    /**
     * Fetches a certificate from an AIA "CA Issuers" URL.
     */
    @GET
    @Streaming
    Call<ResponseBody> downloadCert(@Url String url);
}
