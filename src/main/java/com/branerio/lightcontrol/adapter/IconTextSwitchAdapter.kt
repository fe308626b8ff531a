/*
 * Supplies ListView rows for CircuitItem values, each with an icon, text, an on/off Switch and an
 * optional trailing image. When the user flips a switch, the item's status is overwritten in
 * place, and then the registered listener gets the new state and the row position. Rows are
 * recycled through a ViewHolder kept in the tag.
 */
package com.branerio.lightcontrol.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.CircuitItem

/**
 * 图标、文字加开关的ListView适配器
 */
class IconTextSwitchAdapter(private val context: Context, private val items: List<CircuitItem>,
                            private val showMore: Boolean = true) : BaseAdapter() {

    private var onItemCheckedChangeListener: OnItemCheckedChangeClickListener? = null

    fun setOnItemCheckedChangeListener(listener: OnItemCheckedChangeClickListener) {
        onItemCheckedChangeListener = listener
    }

    private data class ViewHolder(val icon: ImageView, val text: TextView, val switch: Switch, val more: ImageView)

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
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.icon_text_switch, null).apply {
            tag = ViewHolder(findViewById(R.id.imageViewIcon), findViewById(R.id.textViewText),
                    findViewById(R.id.switchStatus), findViewById(R.id.imageViewMore))
        }
        val holder = view.tag as ViewHolder
        val item = items[position]
        holder.icon.setImageDrawable(item.icon)
        holder.text.text = item.text
        // 绑定时先移除监听，只有用户的操作才通知
        holder.switch.setOnCheckedChangeListener(null)
        holder.switch.isChecked = item.status
        holder.switch.setOnCheckedChangeListener { _, isChecked ->
            item.status = isChecked
            // If no listener is registered, a flip only updates the item.
            onItemCheckedChangeListener?.onItemCheckedChange(isChecked, position)
        }
        holder.more.visibility = if (showMore) View.VISIBLE else View.GONE
        return view
    }

    interface OnItemCheckedChangeClickListener {
        fun onItemCheckedChange(isChecked: Boolean, position: Int)
    }
}
