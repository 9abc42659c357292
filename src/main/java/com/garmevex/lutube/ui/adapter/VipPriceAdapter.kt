/*
 * Shows each member level's name and its money, with a yuan sign put in front of the value as
 * given. The row's selected state follows the item's check flag, so moving the mark means changing
 * check and rebinding.
 */
package com.garmevex.lutube.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garmevex.lutube.R
import com.garmevex.lutube.bean.VipListResponse

/** Member levels: name and price, the checked one marked. */
class VipPriceAdapter : BaseQuickAdapter<VipListResponse.DataBean, BaseViewHolder>(R.layout.item_vip_price) {
    override fun convert(holder: BaseViewHolder, item: VipListResponse.DataBean) {
        holder.setText(R.id.tvName, item.name)
        holder.setText(R.id.tvMoney, "￥" + item.money)
        holder.itemView.isSelected = item.check
    }
}
