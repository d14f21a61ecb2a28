/*
 * Lists the states the player moves through: every state except Idle carries a non-null player,
 * and Preparing, Playing and NewContent also carry content.
 */
package com.ixranix.android.reco99fm.liveradio

import com.google.android.exoplayer2.SimpleExoPlayer

sealed class PlayerState {
   class Idle(val player: SimpleExoPlayer?) : PlayerState()
   class Preparing(val player: SimpleExoPlayer, val mediaContent: MediaContent) :
      PlayerState()

   class Playing(val player: SimpleExoPlayer, val mediaContent: MediaContent) : PlayerState()
   class NewContent(val player: SimpleExoPlayer, val mediaContent: MediaContent) : PlayerState()
}
