/*
 * Gives the app one Retrofit instance, rebuilt whenever the stored base URL changes. Each request
 * carries the current JWT as a bearer header, and enqueueResult folds Retrofit's two callbacks
 * into one Result.
 */
package taldarel.api

import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import taldarel.App
import taldarel.store.JWTToken

/**
 * Builds the API service for the base URL set under KEY_BASE_URL in the default shared
 * preferences, or the production address. Callbacks arrive on the main thread.
 */
object ApiClient {

    const val KEY_BASE_URL = "ptd.api.base.url"
    const val DEFAULT_BASE_URL = "https://www.trainer-portal.example/v3/api/"

    private var retrofit: Retrofit? = null

    /**
     * The base URL is read on every access. The cached Retrofit is kept only while its URL equals
     * it; otherwise a new one is built and cached. A test can point the app at a stub by writing
     * KEY_BASE_URL before its first call.
     */
    val service: ApiService
        get() {
            val baseUrl = PreferenceManager.getDefaultSharedPreferences(App.appContext)
                .getString(KEY_BASE_URL, DEFAULT_BASE_URL)!!
            val current = retrofit?.takeIf { it.baseUrl().toString() == baseUrl } ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(OkHttpClient.Builder().addInterceptor { chain ->
                    val token = JWTToken(App.appContext).token
                    val request = chain.request().newBuilder()
                    // With no token the request goes out without an Authorization header.
                    token?.let { request.header("Authorization", "Bearer $it") }
                    chain.proceed(request.build())
                }.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .also { retrofit = it }
            // A new service proxy is created on each access; only the Retrofit instance is cached.
            return current.create(ApiService::class.java)
        }
}

/**
 * Runs the call and hands its body to the callback, or a failure for an error status or a failed
 * request.
 */
fun <T> Call<T>.enqueueResult(callback: (Result<T>) -> Unit) {
    // A successful status with a null body also counts as a failure. For example, a 204 with no
    // content reaches the callback as an HttpException.
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            callback(if (response.isSuccessful && body != null) Result.success(body) else Result.failure(HttpException(response)))
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            callback(Result.failure(t))
        }
    })
}
