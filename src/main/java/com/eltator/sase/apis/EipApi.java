/*
 * Declares the Retrofit calls for endpoint posture: discovery, a pre-registration that carries the
 * posture profile, and the profile upload. Each method only builds a Call, so nothing goes over
 * the network until the caller executes or enqueues it, and the answer comes back as a String.
 * Fixed parts of the query, such as action=discover and action=eip, sit in the annotation path.
 * The other values come from @Query arguments, which Retrofit appends after them and leaves out
 * when an argument is null. In uploadData the {action} segment chooses the service, and the vpcId
 * argument is sent under the device_mac name.
 */
package com.eltator.sase.apis;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface for endpoint-posture (EIP) calls. Paths start with "/" as in ConnectApi; the
 * posture profile XML goes in a text/plain body.
 */
public interface EipApi
{
    /**
     * Discovery sends no body. The action is fixed in the path, and the eight arguments follow it
     * as query parameters in the declared order. apiVersion is written in decimal, so passing 2
     * yields api_version=2. Because the path starts with "/", any path in the base URL is replaced
     * rather than extended.
     */
    @GET("/secure-access/services/portal?action=discover")
    Call<String> discover(@Query("ent_name") String enterpriseName,
                          @Query("username") String username,
                          @Query("os_type") String osType,
                          @Query("os_version") String osVersion,
                          @Query("client_version") String clientVersion,
                          @Query("private_ip") String privateIpSubnet,
                          @Query("api_version") int apiVersion,
                          @Query("device_id") String deviceId);

    /**
     * RegisterApi.preRegister's arguments, sent with the posture profile as the body.
     */
    @POST("/secure-access/services/portal")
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
                             @Query("auto_logon") boolean autoLogon,
                             @Body RequestBody eipXml);

    /**
     * Posts the posture profile to the "gateway" or "portal" service, named by action.
     */
    @POST("/secure-access/services/{action}?action=eip")
    Call<String> uploadData(@Path("action") String action,
                            @Query("tunnel_ip") String tunnelIp,
                            @Query("username") String username,
                            @Query("ent_name") String enterpriseName,
                            @Query("device_mac") String vpcId,
                            @Query("eip_profile") String eipProfile,
                            @Query("device_name") String deviceName,
                            @Query("device_id") String deviceId,
                            @Body RequestBody eipXml);
}
