/*
 * List item for a filter group header in a FastAdapter list. It shows the group's title on the
 * group's color and is sized to span the width of its filtersCount filter items.
 */
package ru.aldevo.presenters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.items.AbstractItem
import ru.aldevo.R
import ru.garnora.models.filters.FilterGroup

class FilterGroupPresenter(val group: FilterGroup, val filtersCount: Int) : AbstractItem<FilterGroupPresenter, FilterGroupPresenter.ViewHolder>() {

    override fun getType(): Int = R.id.filter_group_type

    override fun getLayoutRes(): Int = R.layout.group_filter

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    override fun bindView(viewHolder: ViewHolder, payloads: List<Any>?) {
        super.bindView(viewHolder, payloads)

        viewHolder.textView.text = group.title
        viewHolder.textView.setBackgroundColor(group.color)

        // The group header spans all of its filter items including the margins between them
        val layoutParams = viewHolder.textView.layoutParams;
        val itemMargin = viewHolder.itemView.context.resources.getDimensionPixelOffset(R.dimen.filter_item_margin)
        val itemSize = viewHolder.itemView.context.resources.getDimensionPixelOffset(R.dimen.filter_item_size)
        // Each item has a margin on both sides, so n items take n widths plus n-1 doubled gaps.
        // For example, 3 items of 60px with 4px margins give 180 + 16 = 196px.
        layoutParams.width = filtersCount * itemSize + (filtersCount - 1) * 2 * itemMargin
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textView = itemView.findViewById<TextView>(R.id.group_text_view)
    }
}
