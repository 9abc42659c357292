/*
 * Each banner page's item is a drawable resource id, set directly on the holder's image view with
 * no image loading step.
 */
package com.garmevex.lutube.ui.adapter

import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/** Banner pages from drawable ids. */
class ImageAdapter(list: List<Int>) : BannerImageAdapter<Int>(list) {
    override fun onBindView(holder: BannerImageHolder, data: Int, position: Int, size: Int) {
        holder.imageView.setImageResource(data)
    }
}
