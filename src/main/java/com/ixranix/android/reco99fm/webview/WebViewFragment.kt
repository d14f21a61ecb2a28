package com.ixranix.android.reco99fm.webview

import androidx.fragment.app.Fragment

/**
 * A main-screen page of web content, for which MainActivity hides the header. No page list adds one.
 */
class WebViewFragment : Fragment()
