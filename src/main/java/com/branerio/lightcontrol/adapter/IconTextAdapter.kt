/*
 * Supplies ListView rows that each show one ListItem's icon and text. The list view asks getCount
 * for the size and getView for each visible row. getView reuses a recycled row when it gets one;
 * otherwise it inflates icon_text and keeps the row's two child views in a ViewHolder stored in
 * the row's tag.
 */
package com.branerio.lightcontrol.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.ListItem

/**
 * 图标加文字的ListView适配器
 */
class IconTextAdapter(private val context: Context, private val items: List<ListItem>) : BaseAdapter() {

    private data class ViewHolder(val icon: ImageView, val text: TextView)

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The id is only the position, so an id does not stay with its item if the list changes order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Only a newly inflated row needs findViewById, because a recycled convertView already
        // carries its ViewHolder. Inflating with a null parent leaves the layout root's layout_
        // attributes unapplied.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.icon_text, null).apply {
            tag = ViewHolder(findViewById(R.id.imageViewIcon), findViewById(R.id.textViewText))
        }
        val holder = view.tag as ViewHolder
        holder.icon.setImageDrawable(items[position].icon)
        holder.text.text = items[position].text
        return view
    }
}
