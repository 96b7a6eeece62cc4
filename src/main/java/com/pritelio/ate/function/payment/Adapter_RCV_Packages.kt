/*
 * Shows payment packages in a RecyclerView, taking items from BaseRVAdapter by position. Each row
 * shows a title, a description, a VND price and an optional image. Its buy button reports the
 * package and its position to the EventRCVPackage listener. With isResizeItem set, every row gets
 * a fixed width derived from the screen width instead of the layout's own width.
 */
package com.pritelio.ate.function.payment

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritelio.ate.R
import com.pritelio.ate.base.BaseRVAdapter
import com.pritelio.ate.base.BaseViewHolder
import com.pritelio.ate.models.Package
import com.pritelio.ate.utils.CommonUtils
import com.pritelio.ate.utils.Utilities
import com.pritelio.ate.utils.getWidthScreen

class Adapter_RCV_Packages(context: Context, val isResizeItem: Boolean = false, var listener: EventRCVPackage) : BaseRVAdapter<Package, Adapter_RCV_Packages.ItemViewHolder>(context) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(getContext()).inflate(R.layout.pritelio_item_package, parent, false)
        if (isResizeItem) {
            // getWidthScreen takes an Activity, so resizing needs the adapter to be built with an
            // Activity context.
            val widthScreen = getWidthScreen(getContext() as Activity)
            // 88% of the screen width minus 20 dp in pixels, truncated to an int. For example, a
            // 1080 px screen at density 2.0 gives 950.4 - 40 = 910.
            view.layoutParams = RecyclerView.LayoutParams((widthScreen * 0.88 - 20f * getContext().resources.displayMetrics.density).toInt(), RecyclerView.LayoutParams.WRAP_CONTENT)
        }
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(viewholder: ItemViewHolder, position: Int) {
        viewholder.onBind(position)
    }

    /**
     * Receives buy clicks with the package and its adapter position.
     */
    interface EventRCVPackage {
        fun onClickItem(data: Package, position: Int)
    }

    inner class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        override fun onBind(position: Int) {
            super.onBind(position)
            val item: com.pritelio.ate.models.Package = getDataPosition(position)

            itemView.findViewById<TextView>(R.id.item_package_tv_title).text = item.title
            itemView.findViewById<TextView>(R.id.item_package_tv_desc).text = item.desc
            // The formatted price and the VND label sit on two lines because of the line break
            // between them.
            itemView.findViewById<TextView>(R.id.item_package_tv_money).text = CommonUtils.formatVnCurrence(item.valueVND.toString()) + "\nVND"

            // With no image the ImageView is left as it was, so a recycled row keeps the image it
            // showed before.
            if (!Utilities.isStringNullOrEmpty(item.image)) {
                val uri = Uri.parse(item.image)
                if (uri != null) {
                    itemView.findViewById<ImageView>(R.id.item_package_iv).setImageURI(uri)
                }
            }

            // The item is looked up again at click time using the position captured at bind time.
            itemView.findViewById<TextView>(R.id.item_package_tv_buy).setOnClickListener { listener.onClickItem(getDataPosition(position), position) }
        }
    }
}
