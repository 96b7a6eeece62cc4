package com.pritelio.ate.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder that binds itself to the item at a position.
 */
open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun onBind(position: Int) {
    }
}
