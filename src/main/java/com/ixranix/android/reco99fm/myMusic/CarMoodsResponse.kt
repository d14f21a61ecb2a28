/*
 * Network response carrying a list of subcategory responses; items must be assigned before it is
 * read.
 */
package com.ixranix.android.reco99fm.myMusic

import com.zalrafen.infrastructure.mvvm.model.network.Response

import java.util.ArrayList

class CarMoodsResponse : Response() {
    lateinit var items: ArrayList<SubcategoryResponse>
}
