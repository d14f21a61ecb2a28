package com.ixranix.android.reco99fm.splash.network.login

import com.zalrafen.infrastructure.mvvm.model.network.Response

/**
 * Nothing is read from the body; a success status is the answer.
 */
class ContactUsResponse : Response()
