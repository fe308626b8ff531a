/*
 * Shows a five-row menu of icon-and-label items and starts another screen when a row is tapped.
 * The first three rows all open ProjectListActivity and differ only in the "action" extra
 * ("control", "map" or "manager"), so that activity decides what to show from it. The last two
 * rows open PolicyListActivity and AboutActivity. The action bar's up arrow closes this screen.
 */
package com.branerio.lightcontrol.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.adapter.IconTextAdapter
import com.branerio.lightcontrol.model.ListItem
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_main_menu.*

class MainMenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_menu)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The click handler relies on this order: the item at index n is expected to carry row id
        // n. Reordering or inserting items changes which screen each label opens.
        val list = listOf<ListItem>(
                ListItem(ContextCompat.getDrawable(this, R.drawable.server)!!, "路灯监控"),
                ListItem(ContextCompat.getDrawable(this, R.drawable.location)!!, "地图监控"),
                ListItem(ContextCompat.getDrawable(this, R.drawable.cloud)!!, "路灯管理"),
                ListItem(ContextCompat.getDrawable(this, R.drawable.clock)!!, "策略管理"),
                ListItem(ContextCompat.getDrawable(this, R.drawable.about)!!, "关于")
        )

        val adapter = IconTextAdapter(this, list)
        listViewMenu.adapter = adapter

        listViewMenu.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The branch is chosen by the row id that IconTextAdapter reports, not by
                // position. An id outside 0 to 4 matches no branch, so no screen starts.
                when (id.toInt()) {
                    0 -> {
                        startActivity(Intent(this@MainMenuActivity, ProjectListActivity::class.java)
                                .putExtra("action", "control"))
                    }

                    1 -> {
                        startActivity(Intent(this@MainMenuActivity, ProjectListActivity::class.java)
                                .putExtra("action", "map"))

                    }
                    2 -> {
                        startActivity(Intent(this@MainMenuActivity, ProjectListActivity::class.java)
                                .putExtra("action", "manager"))
                    }
                    3 -> {
                        startActivity(Intent(this@MainMenuActivity, PolicyListActivity::class.java))
                    }
                    4 -> {
                        startActivity(Intent(this@MainMenuActivity, AboutActivity::class.java))
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow finishes this activity and returns to the screen that started it. The event
        // still goes to super, so the returned value comes from the base class.
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
