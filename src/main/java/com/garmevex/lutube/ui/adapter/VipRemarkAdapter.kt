/*
 * Binds each PublicBean's content as one text line. Its img is not used, and rows keep the order
 * in which the items were given.
 */
package com.garmevex.lutube.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garmevex.lutube.R
import com.garmevex.lutube.bean.PublicBean

/** Member remarks, one line each. */
class VipRemarkAdapter : BaseQuickAdapter<PublicBean, BaseViewHolder>(R.layout.item_vip_remark) {
    override fun convert(holder: BaseViewHolder, item: PublicBean) {
        holder.setText(R.id.tvContent, item.content)
    }
}
