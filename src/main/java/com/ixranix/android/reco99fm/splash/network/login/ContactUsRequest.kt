package com.ixranix.android.reco99fm.splash.network.login

/**
 * Body of a contact-us message.
 */
class ContactUsRequest(val nickname: String?, val content: String, val phone: String, val mail: String)
