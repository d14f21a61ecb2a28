// Stands in for EasyImage (pl.aprilapps.easyphotopicker), which the registry does not serve.
package pl.aprilapps.easyphotopicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import java.io.File

/**
 * Opens a chooser between the gallery and the camera, and turns the answer into a File in the
 * cache directory handed to the callback.
 */
object EasyImage {
    enum class ImageSource { GALLERY, CAMERA }

    // the type travels in the low byte of the request code
    private const val REQUEST_BASE = 0x3400

    @JvmStatic
    fun openChooserWithGallery(activity: Activity, chooserTitle: String, type: Int) {
        val gallery = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        val chooser = Intent.createChooser(gallery, chooserTitle)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_IMAGE_CAPTURE)))
        activity.startActivityForResult(chooser, REQUEST_BASE or (type and 0xFF))
    }

    /** The camera's answer is its picture (a bitmap in the "data" extra), the gallery's a content URI. */
    @JvmStatic
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callback: DefaultCallback) {
        // A cancelled or failed pick returns silently here, where EasyImage calls onCanceled or
        // onImagePickerError.
        if ((requestCode and 0xFF00) != REQUEST_BASE || resultCode != Activity.RESULT_OK || data == null) return
        val uri = data.data
        @Suppress("DEPRECATION")
        val picture = if (uri == null) data.extras?.get("data") as? Bitmap ?: return else null
        val file = File.createTempFile("picked", ".jpg", activity.cacheDir)
        file.outputStream().use { out ->
            if (uri != null) activity.contentResolver.openInputStream(uri)!!.use { it.copyTo(out) }
            else picture!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        val source = if (uri != null) ImageSource.GALLERY else ImageSource.CAMERA
        callback.onImagesPicked(mutableListOf(file), source, requestCode and 0xFF)
    }
}
