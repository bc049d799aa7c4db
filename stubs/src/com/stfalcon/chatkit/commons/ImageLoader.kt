// Stand-in for ChatKit's ImageLoader (com.stfalcon.chatkit), which no registry serves here.
package com.stfalcon.chatkit.commons

import android.widget.ImageView

interface ImageLoader {
    fun loadImage(imageView: ImageView, url: String)
}
