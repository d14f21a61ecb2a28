package com.ixranix.android.reco99fm.general

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.network.EcoProInterceptor
import com.ixranix.android.reco99fm.general.utils.EcoPreferences
import com.google.android.gms.ads.MobileAds
import com.zalrafen.infrastructure.BaseApplication
import com.zalrafen.infrastructure.mvvm.model.network.ApiConfig
import com.jaldeno.android.PayMe
import com.jaldeno.android.model.Settings
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Application class for global initializations.
 */
class EcoProApplication : BaseApplication(), LifecycleObserver
{
    // Static constants
    companion object
    {
        const val TAG = "RadioApp"
        // Updated by the process lifecycle callbacks below: true after ON_START, false after
        // ON_STOP, for the app as a whole.
        var isAppInForeground = false // Indicates the state of the application
    }

    override fun getApiConfig(): ApiConfig {
        // Generate API config for application
        return ApiConfig.Builder("https://api.radio.example/api/v1/")
            .setAuthHeader(
                "eco99fm-App-Auth",
                "YOUR_APP_AUTH_TOKEN"
            )
            .addInterceptor(EcoProInterceptor())
            .build()
    }

    /**
     * Boolean flag identifying is the activity deals a tablet or non-tablet
     */
    private var isTablet : Boolean = false

    override fun onCreate()
    {
        super.onCreate()

        isTablet = resources.getBoolean(R.bool.isTablet) // Check if current device is a tablet

        // Realm and preferences are set up first so later services and activities can read stored
        // data.
        initRealm() // Initialize the realm database service
        initPreferences() // Initialize the shared-preference service
        initPayme() // Initialize the payment service
        initLifecycleObservation() // Initialize the app's lifecycle observation

        // Without a handler, RxJava sends errors that reach an already disposed stream to the
        // thread's uncaught exception handler, which crashes the app.
        RxJavaPlugins.setErrorHandler { } // Swallow undeliverable Rx errors

        // Initialize the ads service from google
        MobileAds.initialize(this) {
        }
    }

    /**
     * Registers the application as the observer of the lifecycle owner
     */
    private fun initLifecycleObservation() { ProcessLifecycleOwner.get().lifecycle.addObserver(this) }

    /**
     * Function that listens to the app's lifecycle changing onto onStop state
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded()
    {
        Log.d("appState", "onStop")
        isAppInForeground = false
    }

    /**
     * Function that listens to the app's lifecycle changing onto onStart state
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded()
    {
        Log.d("appState", "onStart")
        isAppInForeground = true
    }

    /**
     * Initialize the PayMe SDK for the application usage
     */
    private fun initPayme(){
        // The seller id comes from a string resource, and the SDK is pointed at its staging
        // environment.
        PayMe.initialize(
            Settings(
                getString(R.string.payme_seller_id),
                Settings.Environment.STAGING
            )
        )
    }

    /**
     * Initialize the shared-preference service
     */
    private fun initPreferences() { EcoPreferences.setContextProvider(this) }

    /**
     * Initialize the realm database. Make sure to supply migration testing to create and maintain
     * application data.
     */
    private fun initRealm()
    {
        // Init Realm
        Realm.init(this)

        // Create Realm config
        val realmConfiguration = RealmConfiguration.Builder()
            .schemaVersion(2)
            .migration { realm, oldVersion, _ ->
                val schema = realm.schema

                //  Migrate data
                if(oldVersion.toInt() == 0) // When old database description
                {
                    // Migrates a version 0 database to schema version 2 by adding missing boolean
                    // fields to User. Each field is checked first, so running it on a partly
                    // migrated schema does not fail. Databases at version 1 get no changes.
                    val userSchema = schema.get("User")

                    if (userSchema != null)
                    {
                        if (!userSchema.hasField("pushActive"))
                            userSchema.addField("pushActive", Boolean::class.java)

                        if (!userSchema.hasField("hasSeenEmailApproval"))
                            userSchema.addField("hasSeenEmailApproval", Boolean::class.java)
                        if (!userSchema.hasField("hasSeenPushApproval"))
                            userSchema.addField("hasSeenPushApproval", Boolean::class.java)
                        if (!userSchema.hasField("emailActive"))
                            userSchema.addField("emailActive", Boolean::class.java)
                    }
                }
            }
            .build()

        // Use the config
        Realm.setDefaultConfiguration(realmConfiguration)
    }
}
