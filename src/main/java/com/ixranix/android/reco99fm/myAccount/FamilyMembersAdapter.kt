/*
 * Inflates family_member_item for each row and gives every holder the same removal listener, so a
 * remove action on any row reaches one callback.
 */
package com.ixranix.android.reco99fm.myAccount

import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixranix.android.reco99fm.R
import com.zalrafen.infrastructure.view.BaseRecyclerAdapter

class FamilyMembersAdapter(val listener : MyAccountActivity.RemoveMemberListener)
    : BaseRecyclerAdapter<FamilyMemberHolder, FamilyMember>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FamilyMemberHolder {
        return FamilyMemberHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.family_member_item, parent, false), listener)
    }

    /**
     * Reports FamilyMember to the base adapter as its item type.
     */
    override fun getDataType(): Class<FamilyMember> {
        return FamilyMember::class.java
    }
}
