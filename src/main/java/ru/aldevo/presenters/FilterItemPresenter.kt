/*
 * List item for one filter. It shows an optional number over the filter's preview image, with the
 * selector drawable layered on top.
 */
package ru.aldevo.presenters

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.items.AbstractItem
import ru.aldevo.R
import ru.garnora.models.filters.Filter

class FilterItemPresenter(val number: Int?,
                          val filter: Filter,
                          val preview: BitmapDrawable) : AbstractItem<FilterItemPresenter, FilterItemPresenter.ViewHolder>() {

    override fun getType(): Int = R.id.filter_item_type

    override fun getLayoutRes(): Int = R.layout.item_filter

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    override fun bindView(viewHolder: ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)

        // A null number shows empty text rather than "null".
        viewHolder.textView.text = number?.toString() ?: ""
        // Layers draw in array order, so the selector is painted over the preview. A new
        // LayerDrawable is built on each bind.
        viewHolder.textView.background = LayerDrawable(
                arrayOf(preview,
                        ResourcesCompat.getDrawable(viewHolder.itemView.context.resources, R.drawable.selector, null)))
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView = itemView.findViewById<TextView>(R.id.item_text_view)
    }

}
