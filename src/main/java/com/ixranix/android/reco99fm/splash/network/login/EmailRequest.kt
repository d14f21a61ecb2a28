/*
 * Request body carrying one email, used by emailSignIn and inviteMember.
 */
package com.ixranix.android.reco99fm.splash.network.login

class EmailRequest{
    var email : String = ""
}
