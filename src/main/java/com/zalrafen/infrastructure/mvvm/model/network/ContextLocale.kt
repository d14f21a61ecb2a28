package com.zalrafen.infrastructure.mvvm.model.network

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * This context with its resources in Hebrew (right-to-left), for attachBaseContext.
 */
fun Context.updateBaseContextLocale(): Context {
    // A copy, so this context's own configuration is left untouched.
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(Locale("he"))
    // A new context; the caller's resources keep their locale.
    return createConfigurationContext(configuration)
}
