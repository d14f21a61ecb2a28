package com.zalrafen.infrastructure.mvvm.model.network

import com.ixranix.android.reco99fm.splash.network.login.response.VersionsResponse
import com.zalrafen.infrastructure.BaseApplication
import io.reactivex.Observable
import okhttp3.Interceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
@Config(application = ApiControllerTest.App::class)
class ApiControllerTest {

    /** An API configuration shaped like EcoProApplication's, its interceptor adding the user's token. */
    class App : BaseApplication() {
        override fun getApiConfig(): ApiConfig = ApiConfig.Builder("https://api.radio.example/api/v1/")
            .setAuthHeader("eco99fm-App-Auth", "app-token")
            .addInterceptor(Interceptor {
                it.proceed(it.request().newBuilder().addHeader("Authorization", "Bearer id-token").build())
            })
            .build()
    }

    interface VersionsApi {
        @GET("public/config/versions/")
        fun versions(): Observable<VersionsResponse>
    }

    class VersionsController : ApiController<VersionsApi>() {
        override fun getApiClass() = VersionsApi::class.java
        override fun getEndpoint() = ""
        fun versions(): Observable<VersionsResponse> = api.versions()
    }

    private val server = MockWebServer()

    @Before
    fun pointAtServer() {
        System.setProperty("reco99fm.server", server.url("/").toString().removeSuffix("/"))
    }

    @After
    fun tearDown() {
        System.clearProperty("reco99fm.server")
        server.shutdown()
    }

    /**
     * With reco99fm.server set, a call goes to that origin under the code's base path, carries the app auth
     * header and the interceptor's header, and its JSON body maps onto the response class.
     */
    @Test
    fun callReachesTheSetServerWithHeadersAndMapsJson() {
        server.enqueue(MockResponse().setBody("""{"minAndroidVersion": 150.5}"""))

        val response = VersionsController().versions().blockingFirst()

        val request = server.takeRequest()
        assertEquals("/api/v1/public/config/versions/", request.path)
        assertEquals("app-token", request.getHeader("eco99fm-App-Auth"))
        assertEquals("Bearer id-token", request.getHeader("Authorization"))
        assertEquals(150.5f, response.minAndroidVersion)
    }

    /** A refused call reaches the view models as HttpException with the status, which they test for. */
    @Test
    fun errorStatusArrivesAsHttpException() {
        server.enqueue(MockResponse().setResponseCode(401))

        try {
            VersionsController().versions().blockingFirst()
            fail("no error")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
    }
}
