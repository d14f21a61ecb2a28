// Stands in for DefaultCallback of EasyImage (pl.aprilapps.easyphotopicker), which the registry does not serve.
package pl.aprilapps.easyphotopicker

import java.io.File

/**
 * Unlike EasyImage's DefaultCallback, this stub has no onCanceled or onImagePickerError to
 * override.
 */
abstract class DefaultCallback {
    /** type is the value given to EasyImage.openChooserWithGallery. */
    abstract fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource?, type: Int)
}
