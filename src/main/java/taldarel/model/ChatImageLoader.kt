/*
 * ChatKit's image loader: Glide loads each URL into the given view, center-cropped so it fills the
 * view.
 */
package taldarel.model

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.stfalcon.chatkit.commons.ImageLoader

class ChatImageLoader : ImageLoader {

    override fun loadImage(imageView: ImageView, url: String?) {
        Glide.with(imageView)
            .load(url)
            .transform(CenterCrop())
            .into(imageView)
    }
}
