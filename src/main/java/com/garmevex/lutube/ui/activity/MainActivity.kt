package com.garmevex.lutube.ui.activity

import android.content.Intent
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garmevex.lutube.R
import com.garmevex.lutube.base.BaseActivity
import com.garmevex.lutube.ui.activity.home.Home1Fragment
import com.garmevex.lutube.ui.activity.home.Home3Fragment
import com.garmevex.lutube.ui.activity.home.Home4Fragment

/**
 * The start of the app: record, videos and mine tabs. A tab keeps its fragment when another is
 * shown, so a recording goes on across tabs.
 */
class MainActivity : BaseActivity() {
    private val home1 = Home1Fragment.newInstance()
    private val fragments = listOf(home1, Home3Fragment.newInstance(), Home4Fragment.newInstance())
    private val tabs = listOf(R.id.tab1, R.id.tab2, R.id.tab3)

    override fun layoutId(): Int = R.layout.activity_main

    override fun initData() {}

    override fun initView() {
        tabs.forEachIndexed { i, id -> findViewById<TextView>(id).setOnClickListener { showTab(i) } }
    }

    override fun start() {
        showTab(0)
    }

    private fun showTab(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        fragments.forEachIndexed { i, fragment ->
            if (i == index) {
                if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.container, fragment)
            } else if (fragment.isAdded) {
                transaction.hide(fragment)
            }
            findViewById<TextView>(tabs[i]).setTextColor(
                ContextCompat.getColor(this, if (i == index) R.color.bt_color else R.color.black)
            )
        }
        transaction.commitNow()
    }

    /** Home1Fragment asks for capture consent through this activity: its answer goes back there. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        home1.onActivityResult(requestCode, resultCode, data)
    }
}
