/*
 * Declares the backend endpoints as suspend calls that return Response, so HTTP errors come back
 * as values and callers check isSuccessful and body themselves. Requests go through
 * NetworkClient's client, which adds headers and may retry. Payment, checkout creation and
 * playback authorization send an Authorization header, while the other calls pass only query
 * values or a body.
 */
package buzz.flicka.tv.core.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit API for the Flicka TV backend.
 */
interface FlickaApiService {

    /**
     * NetworkClient's interceptor can resend this POST, up to three attempts, on I/O errors or
     * failures outside 4xx.
     */
    @POST("api/payment/verify")
    suspend fun verifyPayment(
        @Header("Authorization") token: String,
        @Body request: VerifyPaymentRequest
    ): Response<VerifyPaymentResponse>

    @POST("api/playback/authorize")
    suspend fun authorizePlayback(
        @Header("Authorization") token: String,
        @Body request: PlaybackAuthRequest
    ): Response<PlaybackSessionResponse>

    @POST("api/tv/checkout/create")
    suspend fun createTVCheckout(
        @Header("Authorization") token: String,
        @Body request: TVCheckoutRequest
    ): Response<TVCheckoutResponse>

    /**
     * Polled with only the session token and no Authorization header.
     */
    @GET("api/tv/checkout/status")
    suspend fun pollTVCheckout(
        @Query("session") sessionToken: String
    ): Response<TVCheckoutStatusResponse>

    @POST("api/tv/pair/create")
    suspend fun createTVPairing(): Response<TVPairCreateResponse>

    @GET("api/tv/pair/poll")
    suspend fun pollTVPairing(
        @Query("pairingId") pairingId: String
    ): Response<TVPairPollResponse>

    /**
     * AccessControlRepository caches a successful body per uid and reads that cache when this call
     * fails.
     */
    @GET("api/tv/user/entitlements")
    suspend fun getUserEntitlements(
        @Query("uid") uid: String
    ): Response<TVUserEntitlementsResponse>

    @GET("api/tv/user/profile")
    suspend fun getTVUserProfile(
        @Query("uid") uid: String
    ): Response<TVUserProfileResponse>

    /**
     * Its fields are a plain string map, so the compiler does not check the key names.
     */
    @POST("api/tv/playback/claim")
    suspend fun claimPlaybackLock(
        @Body body: Map<String, String>
    ): Response<PlaybackLockResponse>

    @DELETE("api/tv/playback/release")
    suspend fun releasePlaybackLock(
        @Query("uid") uid: String,
        @Query("deviceId") deviceId: String
    ): Response<PlaybackLockResponse>
}
