/*
 * Models a category with its subcategories, display fields and flags, and setSubsEnabled marks
 * every subcategory enabled.
 */
package com.ixranix.android.reco99fm.myMusic

class OneTrackCategoryResponse(
        isPlaceholder: Boolean
) {
    /**
     * Must be assigned before setSubsEnabled runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subs: List<SubcategoryResponse>
    var originalId: String = ""
    var title: String = ""
    var image: String = ""
    var isEnabled = true
    var isPlaceholder = false

    init {
        // Property initializers run before init, so the constructor argument replaces the false
        // default.
        this.isPlaceholder = isPlaceholder
    }


    fun setSubsEnabled() {
        subs.forEach {
            it.isEnabled = true
        }
    }

}
