/*
 * The endpoints are relative to ApiClient's base URL, and every call returns a Retrofit Call,
 * which callers run through enqueueResult.
 */
package taldarel.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import taldarel.model.Message
import taldarel.model.MessengerChannel
import taldarel.model.User

/**
 * The app's web API. Every call is made as the user whose token JWTToken holds.
 */
interface ApiService {

    /**
     * TrainerDashboardViewModel reads the count from the "count" key.
     */
    @GET("messages/unread_count")
    fun unreadCount(): Call<Map<String, Int>>

    /**
     * TrainerAdminSwitchViewModel takes the value under "token".
     */
    @POST("admin/token")
    fun adminToken(): Call<Map<String, String>>

    @GET("clients")
    fun clients(): Call<List<User>>

    @GET("channels")
    fun channels(): Call<List<MessengerChannel>>

    /**
     * The channel's messages, oldest first; with after, only those changed since that revision.
     */
    @GET("channels/{id}/messages")
    fun messages(@Path("id") channelId: String, @Query("after") after: Long?): Call<List<Message>>

    /**
     * The map is sent as a JSON object through the Gson converter.
     */
    @POST("channels/{id}/messages")
    fun postMessage(@Path("id") channelId: String, @Body message: Map<String, String>): Call<Message>

    /**
     * The file part carries its own name and headers; type goes as a separate form part.
     */
    @Multipart
    @POST("channels/{id}/messages/upload")
    fun postMediaMessage(
        @Path("id") channelId: String,
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody
    ): Call<Message>

    @Multipart
    @POST("user/image")
    fun uploadProfileImage(@Part file: MultipartBody.Part, @Part("type") type: RequestBody): Call<Map<String, String>>
}
