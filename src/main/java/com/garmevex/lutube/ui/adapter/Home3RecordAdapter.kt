/*
 * Lists the user's videos, with a per-row checkbox that is shown only in select mode. The
 * selection is kept as adapter positions, not ids. getPosList returns those positions, and
 * getIdList maps them through the data as it stands now. Because of that, the selection has to be
 * cleared whenever rows are added, removed or moved.
 */
package com.garmevex.lutube.ui.adapter

import android.view.View
import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.garmevex.lutube.R
import com.garmevex.lutube.bean.VideoListResponse

/**
 * The user's videos. In normal mode a row tap goes to the listener; in select mode
 * (setState(false)) it toggles the row's selection.
 */
class Home3RecordAdapter : BaseQuickAdapter<VideoListResponse.DataBean.ListBean, BaseViewHolder>(R.layout.item_home3_record) {
    interface OnLayoutListener {
        fun onItemClick(pos: Int, view: View)
        /** The row's "more" button: its menu. */
        fun onMoreClick(pos: Int, view: View) {}
    }

    private var listener: OnLayoutListener? = null
    private var state = true
    /**
     * A sorted set, so positions and ids come out in ascending row order.
     */
    private val selected = sortedSetOf<Int>()

    fun setOnLayoutListener(listener: OnLayoutListener) {
        this.listener = listener
    }

    /** true: normal, false: select mode. */
    fun setState(state: Boolean) {
        this.state = state
        // Leaving select mode drops the selection, while entering it keeps whatever was selected
        // before.
        if (state) selected.clear()
    }

    fun dataClear() = selected.clear()

    /**
     * Example: selected {0, 2} over rows with ids 7, 8 and 9 gives [7, 9].
     */
    fun getIdList(): ArrayList<Int> = ArrayList(selected.map { data[it].id })

    fun getPosList(): List<Int> = selected.toList()

    override fun convert(holder: BaseViewHolder, item: VideoListResponse.DataBean.ListBean) {
        holder.setText(R.id.tvTitle, item.title)
        val check = holder.getView<CheckBox>(R.id.cbSelect)
        check.visibility = if (state) View.GONE else View.VISIBLE
        // This is worked out again on every bind, so the notifyItemChanged after a toggle redraws
        // the box.
        check.isChecked = getItemPosition(item) in selected
        holder.itemView.setOnClickListener {
            // The position is read at click time, not captured at bind, because a recycled holder
            // can be rebound to another row.
            val pos = holder.bindingAdapterPosition
            if (state) {
                listener?.onItemClick(pos, it)
            } else {
                // remove returns false when the position is absent, so one tap adds it and the
                // next tap removes it.
                if (!selected.remove(pos)) selected.add(pos)
                notifyItemChanged(pos)
            }
        }
        holder.getView<View>(R.id.ivMore).setOnClickListener { listener?.onMoreClick(holder.bindingAdapterPosition, it) }
    }
}
