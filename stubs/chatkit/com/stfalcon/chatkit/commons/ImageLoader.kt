// Stand-in for the chat list library, which no registry serves: only what the app's chat calls.
package com.stfalcon.chatkit.commons

import android.widget.ImageView

/**
 * Loads a message's image into a row's view.
 */
fun interface ImageLoader {
    fun loadImage(imageView: ImageView, url: String?)
}
