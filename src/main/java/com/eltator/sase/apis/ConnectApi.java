/*
 * Declares the Retrofit GET calls a client makes to a gateway service: a root probe, gateway
 * discovery, login, OTP generation and verification, metrics reporting, a pre-login step whose
 * action the caller picks, and a streamed download from any URL. Each gateway call shares the path
 * /secure-access/services/gateway and chooses its operation with an action query, after which
 * Retrofit appends the @Query arguments. As a result, identity fields such as ent_name, username
 * and device_id travel with every request. All but the last return the body as a String, using the
 * base URL and converters of the Retrofit instance that creates the implementation.
 */
package com.eltator.sase.apis;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ConnectApi
{
    /**
     * Fetches the root path of the base URL host with no parameters and returns the raw body text.
     * Because the path begins with a slash, any path carried by the base URL is dropped.
     */
    @GET("/")
    public Call<String> captivePortalDetect();

    @GET("/secure-access/services/gateway?action=discover")
    public Call<String> discover(@Query("ent_name") String enterpriseName,
                                        @Query("username") String username,
                                        @Query("os_type") String osType,
                                        @Query("os_version") String osVersion,
                                        @Query("client_version") String clientVersion,
                                        @Query("private_ip") String privateIpSubnet,
                                        @Query("look_for_best") boolean lookForBest,
                                        @Query("api_version") int apiVersion,
                                        @Query("device_id") String deviceId);

    /**
     * Discovery variant that sends a probe count and coordinates instead of OS and client details.
     * All six values are Strings, so numbers must be formatted by the caller, and a null one is
     * simply omitted.
     */
    @GET("/secure-access/services/gateway?action=discover_gateway")
    Call<String> discoverGateway(@Query("ent_name") String enterpriseName,
                                 @Query("username") String username,
                                 @Query("probe_count") String probeCount,
                                 @Query("latitude") String latitude,
                                 @Query("longitude") String longitude,
                                 @Query("device_id") String deviceId);

    // Keepalive API
    @GET("/secure-access/services/gateway?action=keepalive")
    Call<String> keepalive(@Query("ent_name") String enterpriseName,
                           @Query("username") String username,
                           @Query("private_ip") String privateIpSubnet,
                           @Query("auth_token") String authToken,
                           @Query("eap_id") String eap_id,
                           @Query("sess_token") String sessionToken,
                           @Query("device_name") String deviceName,
                           @Query("device_id") String deviceId);

    /**
     * Login sends addresses, client details, location and identifiers. reqid and cb_url are passed
     * through as given, and preferred_gw_fqdn or preferred_gw_ip can be null to leave them out.
     */
    @GET("/secure-access/services/gateway?action=login")
    Call<String> login(@Query("private_ip") String privateIpSubnet,
                                      @Query("reqid") String reqid,
                                      @Query("public_ip") String publicIpSubnet,
                                      @Query("cb_url") String cb_url,
                                      @Query("ent_name") String enterpriseName,
                                      @Query("username") String username,
                                      @Query("look_for_best") boolean lookForBest,
                                      @Query("os_type") String osType,
                                      @Query("os_version") String osVersion,
                                      @Query("client_version") String clientVersion,
                                      @Query("latitude") String latitude,
                                      @Query("longitude") String longitude,
                                      @Query("eap_id") String eap_id,
                                      @Query("ipsec_profile_id") String ipsecProfileId,
                                      @Query("uuid") String uuid,
                                      @Query("preferred_gw_fqdn") String preferredGwFqdn,
                                      @Query("preferred_gw_ip") String preferredGwIp,
                                      @Query("api_version") int apiVersion,
                                      @Query("device_name") String deviceName,
                                      @Query("device_id") String deviceId);

    @GET("/secure-access/services/gateway?action=metrics")
    Call<String>metrics(@Query("ent_name") String enterpriseName, @Query("username") String username,
                        @Query("rtt") String rtt, @Query("tunnel_ip") String tunnelIpSubNet,
                        @Query("look_for_best") boolean lookForBest, @Query("os_type") String osType,
                        @Query("os_version") String osVersion, @Query("client_version") String clientVersion,
                        @Query("eap_id") String eap_id, @Query("sess_token") String sessToken,
                        @Query("device_name") String deviceName, @Query("device_id") String deviceId);

    /**
     * Takes the same address, client and location fields as login, but without reqid, profile,
     * uuid or preferred gateway values.
     */
    @GET("/secure-access/services/gateway?action=otp_gen")
    Call<String> otpGen(@Query("private_ip") String privateIpSubnet,
                        @Query("public_ip") String publicIpSubnet,
                        @Query("cb_url") String cb_url,
                        @Query("ent_name") String enterpriseName,
                        @Query("username") String username,
                        @Query("look_for_best") boolean lookForBest,
                        @Query("os_type") String osType,
                        @Query("os_version") String osVersion,
                        @Query("client_version") String clientVersion,
                        @Query("latitude") String latitude,
                        @Query("longitude") String longitude,
                        @Query("eap_id") String eap_id,
                        @Query("api_version") int apiVersion,
                        @Query("device_name") String deviceName,
                        @Query("device_id") String deviceId);

    /**
     * Sends otp and uid along with qr_over_mail and autosync. Unlike a null String parameter,
     * these booleans can never be omitted from the URL.
     */
    @GET("/secure-access/services/gateway?action=otp_verify")
    Call<String> otpVerify(@Query("private_ip") String privateIpSubnet,
                           @Query("public_ip") String publicIpSubnet,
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
                           @Query("eap_id") String eap_id,
                           @Query("qr_over_mail") boolean qrOverMail, @Query("autosync") boolean autosync,
                           @Query("api_version") int apiVersion,
                           @Query("device_name") String deviceName,
                           @Query("device_id") String deviceId);

    /**
     * Unlike the other gateway calls, this path carries no action, so the caller supplies it as
     * the first query value. Alongside it goes nearly every field the other calls send, plus
     * detect_trusted_network, force_auth and auto_logon. A null action would be left out entirely.
     */
    @GET("/secure-access/services/gateway")
    Call<String> preLogin(@Query("action") String action,
                          @Query("reqid") String reqid,
                                                   @Query("private_ip") String privateIpSubnet,
                                                   @Query("public_ip") String publicIpSubnet,
                                                   @Query("cb_url") String cb_url,
                                                   @Query("ent_name") String enterpriseName,
                                                   @Query("username") String username,
                                                   @Query("look_for_best") boolean lookForBest,
                                                   @Query("os_type") String osType,
                                                   @Query("os_version") String osVersion,
                                                   @Query("client_version") String clientVersion,
                                                   @Query("latitude") String latitude,
                                                   @Query("longitude") String longitude,
                                                   @Query("auth_token") String authToken,
                                                   @Query("eap_id") String eap_id,
                                                   @Query("ipsec_profile_id") String ipsecProfileId,
                          @Query("uuid") String uuid,
                          @Query("detect_trusted_network") boolean trusted_network,
                          @Query("force_auth") boolean forceAuth,
                          @Query("preferred_gw_fqdn") String preferredGwFqdn,
                          @Query("preferred_gw_ip") String preferredGwIp,
                          @Query("tunnel_ip") String tunnelIpSubNet,
                                                   @Query("qr_over_mail") boolean qrOverMail,
                                                   @Query("api_version") int apiVersion,
                                                   @Query("device_name") String deviceName,
                                                   @Query("device_id") String deviceId,
                                                   @Query("auto_logon") boolean auto_logon);

    @GET
    @Streaming
    Call<ResponseBody> webSocketNotificationURL(@Url String url);
}
