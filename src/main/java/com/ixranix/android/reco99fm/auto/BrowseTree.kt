/*
 * Builds, once at construction, an in-memory browse tree of media metadata, keyed by parent media
 * id. The constructor puts the three root tabs under "/", then fills each tab with fixed folder
 * entries and with the items the music source returns for each folder id. get returns the children
 * list for an id, or null when that id has no children. The source is queried only during init, so
 * items it gains later are not in the tree.
 */
package com.ixranix.android.reco99fm.auto

import android.content.Context
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import com.ixranix.android.reco99fm.R
import com.ixranix.android.reco99fm.general.extensions.getDrawableFromResource

/**
 * These ids are both keys in values and ids passed to musicSource.getItem, so one string names a
 * folder in the tree and its query.
 */
const val ECO_MUSIC_ROOT = "__MUSIC__"
const val ECO_GENRES_ROOT = "__GENRES__"
const val ECO_BOAZ_COHEN_ROOT = "__BOAZ_COHEN__"
const val ECO_SPECIALS_ROOT = "__SPECIALS__"

const val ECO_RADIO_ROOT = "__RADIO__"
const val ECO_NEW_MORNING_ROOT = "__NEW_MORNING__"
const val ECO_TAL_AVIAD_FULL = "__TAL_AVIAD_FULL__"
const val ECO_TAL_AVIAD_SELECTED = "__TAL_AVIAD_SELECED__"
const val ECO_ARCHIVED_ROOT = "__ARCHIVED__"
const val ECO_NEW_MORNING_SELECTED = "__NEW_MORNING_SELECTED__"
const val ECO_NEW_MORNING_FULL = "__NEW_MORNING_FULL__"
const val ECO_GENRES_SUB_ROOT = "__GENRES_SUB_ROOT__"
const val ECO_SPECIALS_SUB_ROOT = "__SPECIALS_SUB_ROOT__"
/**
 * Parent id whose children are the root tabs.
 */
const val ECO_BROWSABLE_ROOT = "/"

/**
 * Represents a tree of media that's defined by [musicSource].
 */
class BrowseTree(private val context: Context, private val musicSource: MusicSource) {
    /**
     * Album art used for the items taken from the music source.
     */
    private val placeholder = "https://radio.example/assets/images/logo.png"

    /**
     * Children mapped by the media id of their parent.
     */
    private val values = mutableMapOf<String, MutableList<MediaMetadataCompat>>()

    /**
     * The current available tabs
     */
    private val rootTabs = arrayListOf(
            Tab(ECO_RADIO_ROOT, R.string.radio_auto_title, R.drawable.ic_radio_selected),
            Tab(ECO_MUSIC_ROOT, R.string.music, R.drawable.ic_music_selected),
            Tab(ECO_NEW_MORNING_ROOT, R.string.morning_show, R.drawable.ic_talaviad_selected)
    )

    init {
        // Create the root structure
        values[ECO_BROWSABLE_ROOT] =
                rootTabs.map { initMediaMetadata(it.key, context.getString(it.titleId), getDrawableFromResource(context, it.iconId)) }
                        .toMutableList()

        // build the tabs inner structure
        initContentsInsideTabs()
    }

    /**
     * Get the list of [MediaMetadataCompat] for the given [mediaId].
     */
    operator fun get(mediaId: String) = values[mediaId]

    /**
     * The archive folder entry is added under the morning show tab before initArchivedContent
     * fills its children, and folder entries always precede their queried children in each list.
     */
    private fun initContentsInsideTabs() {
        initRadioContent()
        initMusicContent()
        initMorningShowContent()
        initArchivedContent()
    }

    private fun initRadioContent() {
        // Radio items become direct children of the radio tab, with no folder level in between.
        musicSource.getItem(ECO_RADIO_ROOT).toMutableList()
                .forEach {
                    // Every radio item gets the same "live" title and radio icon in place of its
                    // own metadata, as a playable item.
                    addMediaMetadataToValues(initMediaMetadata(it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), context.getString(R.string.live), getDrawableFromResource(context, R.drawable.ic_radio_selected), MediaItem.FLAG_PLAYABLE), ECO_RADIO_ROOT)
                }
    }

    /**
     * The music tab gets three fixed folder entries, each then filled from the source under its
     * own id.
     */
    private fun initMusicContent() {
        // add Tabs to Music category
        listOf(
                initMediaMetadata(ECO_GENRES_ROOT, context.getString(R.string.all_playlists), getDrawableFromResource(context, R.drawable.small_play_ic)),
                initMediaMetadata(ECO_BOAZ_COHEN_ROOT, context.getString(R.string.boaz_cohen), getDrawableFromResource(context, R.drawable.ic_music_selected)),
                initMediaMetadata(ECO_SPECIALS_ROOT, context.getString(R.string.all_programs), getDrawableFromResource(context, R.drawable.ic_specials_selected))
        ).forEach { addMediaMetadataToValues(it, ECO_MUSIC_ROOT) }

        // query data
        addItemsToValues(ECO_BOAZ_COHEN_ROOT)
        // Genres and specials entries are browsable, unlike the playable default used for leaf
        // items such as the Boaz Cohen list.
        addItemsToValues(ECO_GENRES_ROOT, MediaItem.FLAG_BROWSABLE)
        // The true folders here are browsable because addItemsToValues fills a second level
        // beneath each of their entries.
        addItemsToValues(ECO_SPECIALS_ROOT, MediaItem.FLAG_BROWSABLE)
    }

    /**
     * The morning show tab holds two fixed lists and the archive folder; only the archive folder's
     * children are marked browsable.
     */
    private fun initMorningShowContent() {
        val morningTitle = context.getString(R.string.morning_show)
        listOf(
                initMediaMetadata(ECO_NEW_MORNING_FULL, "$morningTitle (תכניות מלאות)", getDrawableFromResource(context, R.drawable.ic_talaviad_selected)),
                initMediaMetadata(ECO_NEW_MORNING_SELECTED, "$morningTitle (קטעים נבחרים)", getDrawableFromResource(context, R.drawable.ic_talaviad_selected)),
                initMediaMetadata(ECO_ARCHIVED_ROOT, context.getString(R.string.archived), getDrawableFromResource(context, R.drawable.archive_icon_selected))
        ).forEach { addMediaMetadataToValues(it, ECO_NEW_MORNING_ROOT) }

        // query data
        addItemsToValues(ECO_ARCHIVED_ROOT, MediaItem.FLAG_BROWSABLE)
        // These lists use the playable default, so each item is a leaf.
        addItemsToValues(ECO_NEW_MORNING_FULL)
        addItemsToValues(ECO_NEW_MORNING_SELECTED)
    }

    /**
     * Fills the archive folder with two fixed sub-lists, each filled from the source as playable
     * leaves.
     */
    private fun initArchivedContent() {
        listOf(
                initMediaMetadata(ECO_TAL_AVIAD_FULL, "${context.getString(R.string.tal_and_aviad)} (תכניות מלאות)", getDrawableFromResource(context, R.drawable.archive_icon_selected)),
                initMediaMetadata(ECO_TAL_AVIAD_SELECTED, "${context.getString(R.string.tal_and_aviad)} (קטעים נבחרים)", getDrawableFromResource(context, R.drawable.archive_icon_selected))
        ).forEach { addMediaMetadataToValues(it, ECO_ARCHIVED_ROOT) }

        // query data
        addItemsToValues(ECO_TAL_AVIAD_FULL)
        addItemsToValues(ECO_TAL_AVIAD_SELECTED)
    }

    /**
     * _flag is stored under a custom metadata key; folders in this tree are browsable and leaf
     * items playable.
     */
    private fun initMediaMetadata(_id: String, _title: String, _albumUri: String, _flag: Int = MediaItem.FLAG_BROWSABLE): MediaMetadataCompat {
        // Only id, title, art URI and the flag are copied, so other metadata from the source is
        // not kept in the tree.
        return MediaMetadataCompat.Builder().apply {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _id)
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title)
            putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, _albumUri)
            // The flag is stored as a long under this custom key, since metadata holds no int
            // values.
            putLong("com.example.android.eco.media.METADATA_KEY_ECO_FLAGS", _flag.toLong())
        }.build()
    }

    /**
     * For the genres and specials ids the tree goes two levels deep. For example, if the source
     * returns a genre with id g1, g1 is added under the genres id with the browsable flag, then
     * the items for g1 are added under key g1 as playable.
     */
    private fun addItemsToValues(root: String, _flag: Int = MediaItem.FLAG_PLAYABLE) {
        getItemsFor(root).forEach {
            val itemId = it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            // Title comes from the item's description, and the album art is always the
            // placeholder, whatever art the source gave.
            addMediaMetadataToValues(initMediaMetadata(itemId, it.description.title.toString(), placeholder, _flag), root)

            if (root == ECO_GENRES_ROOT || root == ECO_SPECIALS_ROOT) {
                getItemsFor(itemId).forEach { innerItem ->
                    addMediaMetadataToValues(initMediaMetadata(innerItem.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), innerItem.description.title.toString(), placeholder, MediaItem.FLAG_PLAYABLE), itemId)
                }
            }
        }
    }

    /**
     * Returns a mutable copy of the source's items for this id.
     */
    private fun getItemsFor(root: String) = musicSource.getItem(root).toMutableList()

    private fun addMediaMetadataToValues(mediaMetadata: MediaMetadataCompat, root: String) {
        // A list is created on the first child only, so a folder whose source returns nothing has
        // no key and get returns null for it, not an empty list.
        val list = values[root] ?: mutableListOf()
        list.add(mediaMetadata)
        values[root] = list
    }
}
