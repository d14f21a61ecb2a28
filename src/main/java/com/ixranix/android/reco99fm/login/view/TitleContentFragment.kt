/*
 * Shows a titled text screen whose title, body and body format come from the fragment arguments,
 * with a header whose back or close action goes back through the activity. When the HTML flag is
 * set, the body argument names an asset file, which is read into one buffer, decoded as UTF-8 and
 * rendered as HTML. Otherwise the body string is shown as given.
 */
package com.ixranix.android.reco99fm.login.view

import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.widget.HeaderView
import com.ixranix.android.reco99fm.login.viewModel.RegistrationViewModel
import com.zalrafen.infrastructure.mvvm.view.BaseFragment
import io.reactivex.disposables.CompositeDisposable
import kotlin.text.Charsets

class TitleContentFragment : BaseFragment<RegistrationViewModel>() {
    companion object {
        val TITLE = "title"
        val CONTENT = "content"
        val IS_HTML = "is_HTML"
    }

    val mDisposables = CompositeDisposable()

    override fun initView(mRootView: ViewGroup) {
        // Missing arguments fall back to an empty title, an empty body and plain-text mode.
        val title = arguments?.getString(TITLE) ?: ""
        val content = arguments?.getString(CONTENT) ?: ""
        val isHTML = arguments?.getBoolean(IS_HTML) ?: false

        requireView().findViewById<TextView>(R.id.title).text = title

        if (!isHTML) {
            requireView().findViewById<TextView>(R.id.content).text = content
        } else {
            // In HTML mode the content argument is the name of an asset file
            val inputStream = requireActivity().assets.open(content)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val html = String(buffer, Charsets.UTF_8)

            // Flag 0 selects the legacy parsing mode of HtmlCompat.
            requireView().findViewById<TextView>(R.id.content).text = HtmlCompat.fromHtml(html, 0)
        }
        // Registering the header as a lifecycle observer lets it follow this fragment's lifecycle.
        requireView().findViewById<HeaderView>(R.id.header_view).also { lifecycle.addObserver(it) }
            .setBackOrCloseClickListener {
                requireActivity().onBackPressed()
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mDisposables.clear()
    }

    override fun getViewModelClass(): Class<RegistrationViewModel> = RegistrationViewModel::class.java
    override fun getLayout(): Int = R.layout.content_title_fragment
}
