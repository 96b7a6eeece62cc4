package com.pritelio.ate.base

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of T. setData replaces the whole list and redraws.
 */
abstract class BaseRVAdapter<T, VH : BaseViewHolder>(private val mContext: Context) :
    RecyclerView.Adapter<VH>() {

    private val data = ArrayList<T>()

    fun getContext(): Context {
        return mContext
    }

    /**
     * A null list empties the adapter.
     */
    fun setData(list: List<T>?) {
        data.clear()
        if (list != null) {
            data.addAll(list)
        }
        notifyDataSetChanged()
    }

    fun getDataPosition(position: Int): T {
        return data[position]
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
