package com.ixranix.android.reco99fm.liveradio

import android.app.Application
import android.os.Parcel
import android.support.v4.media.MediaMetadataCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the model needs no app start
class MediaContentTest {

    private val program = TalAviadMediaContent(
        "http://localhost/program.mp3", "Morning show", "Hosts", imageUrl = "http://localhost/p.png",
        credit = "credit", downloadUrl = "http://localhost/dl.mp3", id = "p1"
    )

    /** The player screens receive what plays as a Parcelable extra: the content type must come back as the same object. */
    @Test
    fun programSurvivesParcelAsAProgram() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(program, 0)
        parcel.setDataPosition(0)
        val back = parcel.readParcelable<TalAviadMediaContent>(javaClass.classLoader)!!
        parcel.recycle()

        assertSame(MediaContent.ContentType.Program, back.type)
        assertEquals("p1", back.id)
        assertEquals("http://localhost/dl.mp3", back.downloadUrl)
    }

    /** The media session shows the title, and the subtitle as artist, and plays the content's URL. */
    @Test
    fun metadataCarriesTitleArtistAndUri() {
        val metadata = program.toMediaMetadataCompat()

        assertEquals("Morning show", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Hosts", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("http://localhost/program.mp3", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
    }
}
