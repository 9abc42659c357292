/*
 * Binds each item straight into the row image; the item is a drawable resource id for one swatch,
 * not a colour value.
 */
package com.garmevex.lutube.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garmevex.lutube.R

/** Doodle colours, one swatch drawable each. */
class ColorAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_color) {
    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setImageResource(R.id.ivImg, item)
    }
}
