package com.eltator.sase.apis;

import com.eltator.sase.models.entities.ApiResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for the password-reset service, used with the Gson converter. Its base URL
 * is the enterprise's change-password URL, which may carry a path, so paths here are relative to
 * it. Bodies are JSON built by the callers.
 */
public interface ResetPassAPI
{
    /** Sends an OTP for a registered user; body {"email"}. */
    @POST("otp")
    Call<ApiResponse> generateOTP(@Query("reg_token") String regToken, @Body RequestBody body);

    /** Sends an OTP for a user without a registration token; body {"email"}. */
    @POST("reset-otp")
    Call<ApiResponse> requestResetPasswordOTP(@Body RequestBody body);

    /** Body {"secureCode", "password"}. */
    @POST("password")
    Call<ApiResponse> changePassword(@Body RequestBody body, @Query("reg_token") String regToken);

    /** Body {"email", "otp", "password"}. */
    @POST("reset-password")
    Call<ApiResponse> changePasswordWithOutRegToken(@Body RequestBody body);
}
