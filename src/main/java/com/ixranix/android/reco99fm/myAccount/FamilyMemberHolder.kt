/*
 * Binds one FamilyMember into a list row. The email and nickname go into text views, Glide loads
 * the profile photo with a cross-fade and a placeholder, and the remove icon is wired to the
 * listener. A null member leaves the texts blank and passes null to removeUser.
 */
package com.ixranix.android.reco99fm.myAccount

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class FamilyMemberHolder(val view: View,
                         val listener : MyAccountActivity.RemoveMemberListener) : BaseViewHolder<FamilyMember>(view) {

    override fun bind(t: FamilyMember?, position: Int) {

        view.findViewById<TextView>(R.id.member_email).text = t?.email
        view.findViewById<TextView>(R.id.member_name).text = t?.nickname

        Glide.with(view.context)
                .load(t?.profilePhoto)
                .transition(DrawableTransitionOptions.withCrossFade())
                .placeholder(R.drawable.profile_placeholder)
                .into(view.findViewById<CircleImageView>(R.id.member_image))

        // The click listener is replaced on each bind, so a recycled row removes the member it
        // currently shows.
        view.findViewById<ImageView>(R.id.remove_member).setOnClickListener {
            listener.removeUser(t)
        }

    }

}
