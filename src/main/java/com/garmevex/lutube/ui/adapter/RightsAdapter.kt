/*
 * Shows each PublicBean only through its img, a drawable resource id. The content field is not
 * bound here.
 */
package com.garmevex.lutube.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garmevex.lutube.R
import com.garmevex.lutube.bean.PublicBean

/** Member rights as images. */
class RightsAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_rights) {
    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        holder.setImageResource(R.id.ivImg, item.img)
    }
}
