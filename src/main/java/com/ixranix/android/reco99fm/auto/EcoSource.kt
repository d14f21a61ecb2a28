/*
 * Builds an in-memory catalog for media browsing by fetching music lists, specials, radio-show
 * episodes and the live stream, each into its own key of an observable map. load() starts every
 * fetch in turn without waiting, and results arrive later on Rx callbacks and coroutines, each
 * ending in catalog.add. Readiness works by counting. The catalog's emissions are compared with
 * totalItemsShouldBeDownloaded, which starts at 9 and grows as the genre and specials lists report
 * how many sub-entries they will add, and a match sets state 3. An error reaching the Rx
 * subscriptions that receive handleError() sets state 4, while the live radio listener keeps
 * pushing now-playing metadata into the media session.
 */
package com.ixranix.android.reco99fm.auto

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.liveradio.LiveRadioPlayback
import com.ixranix.android.reco99fm.music.viewmodel.MusicViewModel
import com.ixranix.android.reco99fm.myMusic.MyMusicViewModel
import com.ixranix.android.reco99fm.myMusic.OneTrackMediaContent
import com.ixranix.android.reco99fm.radioShows.GetProgramsResponse
import com.ixranix.android.reco99fm.radioShows.RadioShowApiController
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrafen.infrastructure.mvvm.model.network.ApiController
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val FIREBASE_STREAMED_COLLECTION = "streamed_content"
private const val FIREBASE_DOCUMENT_PATH = "program"
private const val TAG = "EcoSource"

/**
 * Builds an in-memory catalog of browsable media items.
 */
class EcoSource(context: Context, private val mediaSession: MediaSessionCompat) : AbstractMusicSource() {

    private val talAndAviadTitle = context.getString(R.string.the_morning_show_tal_aviad)
    private val newMorningShowTitle = context.getString(R.string.morning_show_title)
    private val radioURL = ApiController.onServer(context.getString(R.string.live_radio_url))
    private val radioShowApiController = RadioShowApiController()
    private val myMusicViewModel = MyMusicViewModel()
    private val musicViewModel = MusicViewModel()
    /**
     * Maps a browse key (a root constant, or a sub-root constant plus ":" and a list id) to the
     * items shown under it; every init method writes here and isAllDataReady watches it.
     */
    private val catalog = ObservableMap<String, List<MediaMetadataCompat>>()
    // Number of catalog entries expected before the source counts as ready
    private var totalItemsShouldBeDownloaded = 9

    /**
     * Filled only by getPlaylistById, so getOneTrackMediaContentByUrl finds tracks from genre
     * playlists but not from Boaz Cohen, specials or the music root.
     */
    private var oneTrackMediaContentList = ArrayList<OneTrackMediaContent>()

    init {
        state = 2 // initializing
    }

    /**
     * Scans every list in the catalog and returns the first one holding an item whose media id
     * equals mediaId, so the caller gets the whole sibling list; an empty list comes back when
     * nothing matches.
     */
    override fun findItemAndList(mediaId: String?): List<MediaMetadataCompat> {
        for (it in catalog.map) {
            for (i in it.value) {
                if(i.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == mediaId)
                    return it.value
            }
        }

        return listOf()
    }

    /**
     * Returns the children for a browse key; category nodes built by transformCategoryContent use
     * their catalog key as media id, so passing that id here opens the node, and unknown keys give
     * an empty list.
     */
    override fun getItem(itemKey: String): List<MediaMetadataCompat> {
        return catalog.map[itemKey] ?: listOf()
    }

    /**
     * Each init call only starts asynchronous work and returns at once, so catalog entries can
     * arrive in any order after load returns; isAllDataReady runs last to subscribe to catalog
     * changes.
     */
    override suspend fun load() {
        initBoazAndGenres()
        initSpecials()
        initMusicRoot()
        initTalAndAviad()
        initLiveRadio()
        initMorningShow()
        isAllDataReady()
    }
    /**
     * Matches on url equality; a null url finds an entry whose url is null, and a url repeated
     * across playlists returns the first one added.
     */
    fun getOneTrackMediaContentByUrl(url:String?): OneTrackMediaContent? =
        oneTrackMediaContentList.find { it.url == url }

    private fun initBoazAndGenres() {
        // Records finished genre playlists; its emission is compared with genresSize to tell when
        // every genre has come back.
        val doneLoadedGenres = ObservableMap<String,String>()
        var genresSize = 0
        musicViewModel.getAutoMusicData().subscribe({
            GlobalScope.launch {
                val boazCohenMediaMetadata = arrayListOf<MediaMetadataCompat>()
                val genreMediaMetadata = arrayListOf<MediaMetadataCompat>()

                // Category 41 items go straight into the Boaz Cohen list, and every other category
                // is a genre whose playlist is fetched separately. Example: five categories, one
                // of them 41, give four playlist fetches, raise the expected total by four and set
                // genresSize to 4.
                it.forEach { data ->
                    when (data.category) {
                        // Boaz Cohen category
                        41 -> {
                            boazCohenMediaMetadata.add(data.carouselItem.oneTrackMediaContent.toMediaMetadataCompat())
                        }
                        else -> {
                            // The starting 9 matches the fixed keys: Boaz Cohen, genres root,
                            // specials root, music root, radio root and the selected/full pairs of
                            // the two shows; each genre adds one sub-root key on top.
                            totalItemsShouldBeDownloaded += 1
                            genresSize += 1

                            // The callback stores the genre's sub-root list, adds its category
                            // node to the genre list, then reports the id to doneLoadedGenres.
                            getPlaylistById(data.originalId) { id, list->
                                catalog.add("$ECO_GENRES_SUB_ROOT:$id", list ?: listOf())

                                val rootCategory = transformCategoryContent("$ECO_GENRES_SUB_ROOT:$id", data.nameHe)
                                genreMediaMetadata.add(rootCategory)
                                doneLoadedGenres.add(id,data.nameHe)
                            }
                        }
                    }
                }

                // Added right away with whatever category 41 items came in, even if there are
                // none.
                catalog.add(ECO_BOAZ_COHEN_ROOT, boazCohenMediaMetadata)
                // The genres root is published only once the finished count equals genresSize, so
                // browsing sees the genre list only when all genre nodes are in it.
                doneLoadedGenres.observable.subscribe {
                    if(it==genresSize){
                        catalog.add(ECO_GENRES_ROOT, genreMediaMetadata)
                    }
                }
            }
        }, handleError())
    }

    /**
     * Converts each playlist entry to metadata, records its OneTrackMediaContent for later lookup
     * by URL, then hands the id and list to callBack.
     */
    private fun getPlaylistById(id:String, callBack: (String,List<MediaMetadataCompat>?) -> Unit) {
        musicViewModel.getCategoryMusic(id).subscribe({ playlistList ->
            val mediaMetaDataList = mutableListOf<MediaMetadataCompat>()
            playlistList.forEach { playlistItem ->
                val oneTrackMediaContent = playlistItem.carouselItem.oneTrackMediaContent
                oneTrackMediaContentList.add( oneTrackMediaContent)
                mediaMetaDataList.add(oneTrackMediaContent.toMediaMetadataCompat())
            }
            callBack.invoke(id, mediaMetaDataList)
        }) {
            // The callback still fires on failure, with the genre's own id, so a sub-root entry is
            // still added and this genre is still counted.
            callBack.invoke(id, null)
            handleError()
        }
    }

    /**
     * Specials first announce their count, then each special's songs are fetched into a sub-root,
     * with a category node added to the shared specials list.
     */
    private fun initSpecials(){
        val specialsMediaMetadata = arrayListOf<MediaMetadataCompat>()
        musicViewModel.getAutoSpecialsMusicData().subscribe({
            // Raises the expected total by one sub-root key per special before any downloads
            // start; for example, 4 specials make the target 13 plus the genre count.
            this.totalItemsShouldBeDownloaded += it.size
            GlobalScope.launch {
                it.forEach { data ->
                    downloadSongsForSpecials(data.originalId) { id, list ->
                        catalog.add("$ECO_SPECIALS_SUB_ROOT:$id", list ?: listOf())
                        val rootCategory = transformCategoryContent("$ECO_SPECIALS_SUB_ROOT:$id", data.nameHe)
                        specialsMediaMetadata.add(rootCategory)
                    }
                    // Runs once per special with the same key and the same list object, which the
                    // download callbacks keep filling as songs arrive.
                    catalog.add(ECO_SPECIALS_ROOT, specialsMediaMetadata)
                }
            }
        }, handleError())
    }

    /**
     * Same shape as getPlaylistById but without recording tracks for URL lookup; on failure the
     * callback gets null and the caller stores an empty list.
     */
    private fun downloadSongsForSpecials(categoryId: String, callback: (String, List<MediaMetadataCompat>?) -> Unit) {
        musicViewModel.getSpecialsCategoryMusic(categoryId).subscribe({
            val mediaMetaDataList = mutableListOf<MediaMetadataCompat>()
            it.forEach { data ->
                mediaMetaDataList.add(data.carouselItem.oneTrackMediaContent.toMediaMetadataCompat())
            }
            callback.invoke(categoryId, mediaMetaDataList)
        }) {
            callback.invoke(categoryId, null)
            handleError()
        }
    }

    /**
     * Flattens the music data's items into one list under the music root.
     */
    private fun initMusicRoot() {
        myMusicViewModel.getAutoMusicData().subscribe({
            GlobalScope.launch {
                val musicMetadata = arrayListOf<MediaMetadataCompat>()
               it.items.forEach {
                   musicMetadata.add(it.carouselItem.oneTrackMediaContent.toMediaMetadataCompat())

               }

                catalog.add(ECO_MUSIC_ROOT, musicMetadata)
            }
        }, handleError() )
    }

    /**
     * Loads two program lists for one show, with id "12" going to the selected key and "8" to the
     * full key, and merges them under the show's title.
     */
    private fun initTalAndAviad() {
        val selectedShowsList = arrayListOf<String>()
        val fullShowsList = arrayListOf<String>()
        fullShowsList.add("8")
        selectedShowsList.add("12")
        // zip emits only when both requests succeed; if either fails, handleError runs and neither
        // key is added.
        Single.zip(
            radioShowApiController.getPrograms(1, 30, selectedShowsList, "", ""),
            radioShowApiController.getPrograms(1, 30, fullShowsList, "", ""),
            { getSelectedProgramsResponse: GetProgramsResponse, getFullProgramsResponse: GetProgramsResponse ->
                Pair(getSelectedProgramsResponse, getFullProgramsResponse)
            }
        ).map {
            val selectedPrograms = it.first
            val fullPrograms = it.second

            // The merge runs in a separate IO coroutine, so the success log below marks that the
            // merge was launched, not that it finished.
            GlobalScope.launch(Dispatchers.IO) {
                mergePrograms(
                    selectedPrograms,
                    fullPrograms,
                    talAndAviadTitle,
                    ECO_TAL_AVIAD_SELECTED,
                    ECO_TAL_AVIAD_FULL
                )
            }
        }.subscribe({
            Log.d(TAG, "finished merging tal&aviad programs")
        }, handleError())
    }

    /**
     * Listens for changes to the streamed_content/program document; each snapshot updates the
     * session's now-playing metadata.
     */
    private fun initLiveRadio() {
        // Captured by the listener so the radio root entry is added only on the first usable
        // snapshot; later snapshots only refresh the session metadata.
        var init = false
        FirebaseFirestore.getInstance().collection(FIREBASE_STREAMED_COLLECTION)
            .document(FIREBASE_DOCUMENT_PATH)
            .addSnapshotListener { documentSnapshot, e ->
                val liveRadioModel: LiveRadioPlayback? = documentSnapshot?.toObject(LiveRadioPlayback::class.java)
                GlobalScope.launch {
                    // A missing document, a failed conversion or a listener error leaves no model,
                    // so now-playing metadata is cleared and the error, if any, is logged.
                    if (liveRadioModel == null){
                        mediaSession.setMetadata(null)
                        Log.e(TAG, "initLiveRadio: ", e )
                    } else {
                        if(!init) {
                            catalog.add(ECO_RADIO_ROOT, listOf(
                                liveRadioModel.getMediaContent(radioURL)
                                    .toMediaMetadataCompat()
                            ))
                            init = true
                        }
                        mediaSession.setMetadata(liveRadioModel.getMediaContent(radioURL).toMediaMetadataCompat())
                    }
                }
            }
    }

    /**
     * Same flow as initTalAndAviad, with id "31" for the selected key and "32" for the full key
     * under the morning show title.
     */
    private fun initMorningShow() {
        val selectedShowsList = arrayListOf<String>()
        val fullShowsList = arrayListOf<String>()
        fullShowsList.add("32")
        selectedShowsList.add("31")
        Single.zip(
            radioShowApiController.getPrograms(1, 30, selectedShowsList, "", ""),
            radioShowApiController.getPrograms(1, 30, fullShowsList, "", ""),
            { getSelectedProgramsResponse: GetProgramsResponse, getFullProgramsResponse: GetProgramsResponse ->
                Pair(getSelectedProgramsResponse, getFullProgramsResponse)
            }
        ).map {
            val selectedPrograms = it.first
            val fullPrograms = it.second

            GlobalScope.launch(Dispatchers.IO) {
                mergePrograms(
                    selectedPrograms,
                    fullPrograms,
                    newMorningShowTitle,
                    ECO_NEW_MORNING_SELECTED,
                    ECO_NEW_MORNING_FULL
                )
            }
        }.subscribe({
            Log.d(TAG, "finished merging new Morning programs")
        }, handleError())
    }

    /**
     * Subscribes to catalog changes and sets state to 3 when the emitted value equals the expected
     * total at that moment; the total may still be growing as genre and specials lists arrive.
     */
    private fun isAllDataReady() {
        catalog.observable.subscribe{
            if (it == totalItemsShouldBeDownloaded) state = 3 } // initialized
    }

    /**
     * Turns each program into metadata labeled with the show title and stores the two lists under
     * separate keys, so each call supplies two of the nine fixed entries.
     */
    private fun mergePrograms(
        selectedPrograms: GetProgramsResponse,
        fullPrograms: GetProgramsResponse,
        title: String,
        selectedFlowId: String,
        fullFlowId: String
    ) {

        val selectedProgramsMetaData = mutableListOf<MediaMetadataCompat>()
        selectedPrograms.programs.forEach { program ->
            selectedProgramsMetaData.add(program.getMediaContent(title).toMediaMetadataCompat())
        }
        catalog.add(selectedFlowId, selectedProgramsMetaData)

        val fullProgramsMetaData = mutableListOf<MediaMetadataCompat>()
        fullPrograms.programs.forEach { program ->
            fullProgramsMetaData.add(program.getMediaContent(title).toMediaMetadataCompat())
        }

        catalog.add(fullFlowId, fullProgramsMetaData)
    }

    /**
     * Builds a browse node carrying only a media id and a title, where the media id is the catalog
     * key of its children.
     */
    private fun transformCategoryContent(browseId: String, name: String): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, browseId)
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, name)
        return builder.build()
    }

    /**
     * Returns a new handler on each call; it logs the message, or a fallback text, and marks the
     * source as failed with state 4.
     */
    private fun handleError(): (Throwable) -> Unit =
        {
            Log.d(TAG, it.message ?: "Error in load function")
            state = 4 // error
        }

}
