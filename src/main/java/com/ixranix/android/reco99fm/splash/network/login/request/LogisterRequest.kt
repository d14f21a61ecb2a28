package com.ixranix.android.reco99fm.splash.network.login.request

/**
 * Sign-up or sign-in body. All null for an anonymous sign-up; idToken is the ID token of the user
 * signed in before this sign-in, whom the server links to the new one.
 */
class LogisterRequest(val email: String?, val profilePhoto: String?, val idToken: String?)
