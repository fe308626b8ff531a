/*
 * Supplies ListView rows built from ListItem values. Each row has an icon, a title, an optional
 * subtitle, an optional action button and a trailing image, and the constructor's showMore flag
 * sets that image's visibility for every row. getView recycles rows through a ViewHolder kept in
 * the tag and rebinds every field on each call. A button tap goes to the one listener registered
 * with setOnItemButtonClickListener, along with the row's position.
 */
package com.branerio.lightcontrol.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.ListItem

/**
 * 图标、文字、副标题加按钮的ListView适配器
 */
class IconTextButtonAdapter(private val context: Context, private val items: List<ListItem>,
                            private val showMore: Boolean = true) : BaseAdapter() {

    /**
     * Stays null until a listener is registered, and taps before then do nothing because of the ?.
     * call.
     */
    private var onItemButtonClickListener: OnItemButtonClickListener? = null

    fun setOnItemButtonClickListener(listener: OnItemButtonClickListener) {
        onItemButtonClickListener = listener
    }

    private data class ViewHolder(
            val icon: ImageView,
            val text: TextView,
            val subTitle: TextView,
            val button: Button,
            val more: ImageView
    )

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.icon_text_button, null).apply {
            tag = ViewHolder(findViewById(R.id.imageViewIcon), findViewById(R.id.textViewText),
                    findViewById(R.id.textViewSubTitle), findViewById(R.id.buttonItem),
                    findViewById(R.id.imageViewMore))
        }
        val holder = view.tag as ViewHolder
        val item = items[position]
        holder.icon.setImageDrawable(item.icon)
        holder.text.text = item.text
        holder.subTitle.text = item.subTitle
        // Text and visibility are both set on every bind because a recycled row may still have the
        // previous item's subtitle hidden. An empty but non-null subtitle is still shown.
        holder.subTitle.visibility = if (item.subTitle == null) View.GONE else View.VISIBLE
        holder.button.text = item.buttonText
        holder.button.visibility = if (item.showButton) View.VISIBLE else View.GONE
        // Each bind replaces the old click listener, so a row recycled from position 0 to position
        // 5 reports 5.
        holder.button.setOnClickListener {
            // The listener field is read at click time, so a listener registered after the rows
            // were bound still receives the tap.
            onItemButtonClickListener?.onItemButtonClick(holder.button, position)
        }
        holder.more.visibility = if (showMore) View.VISIBLE else View.GONE
        return view
    }

    interface OnItemButtonClickListener {
        fun onItemButtonClick(button: Button, position: Int)
    }
}
