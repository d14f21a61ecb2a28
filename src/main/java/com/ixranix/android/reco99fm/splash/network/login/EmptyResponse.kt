/*
 * Response type with no fields beyond those inherited from Response.
 */
package com.ixranix.android.reco99fm.splash.network.login

import com.zalrafen.infrastructure.mvvm.model.network.Response

class EmptyResponse : Response()
