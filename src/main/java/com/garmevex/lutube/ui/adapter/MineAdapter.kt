/*
 * Binds each PublicBean's img as a drawable resource id and its content as the row's label. No
 * click handling is set in this adapter.
 */
package com.garmevex.lutube.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garmevex.lutube.R
import com.garmevex.lutube.bean.PublicBean

/** The mine menu: icon and label. */
class MineAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_mine) {
    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        holder.setImageResource(R.id.ivImg, item.img)
        holder.setText(R.id.tvContent, item.content)
    }
}
