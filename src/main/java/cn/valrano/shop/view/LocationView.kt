/*
 * Compound row view that shows a caller-supplied label and, when that label is tapped, passes the
 * stored value back to the listener given in setView. The layout is picked once, from
 * Application.isLand, at construction time. setView must run before the first tap, because the
 * click handler dereferences the listener with !!.
 */
package cn.valrano.shop.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import cn.valrano.shop.Application
import cn.valrano.shop.R

class LocationView(mContext: Context, attrs: AttributeSet?) : FrameLayout(mContext, attrs) {
    private var viewLocationTxt: TextView? = null
    private var value: String? = null
    private var mLocation: location? = null

    init {
        val view: View
        // A later change to Application.isLand does not re-inflate an existing view.
        view = if (Application.isLand) {
            LayoutInflater.from(mContext).inflate(R.layout.view_location_item_land, this)
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.view_location_item_port, this)
        }
        viewLocationTxt = view.findViewById(R.id.view_location_txt)

        initEvent()
    }



    private fun initEvent() {

        viewLocationTxt!!.setOnClickListener {
            // The value sent is whatever the latest setView stored, not the displayed text.
            mLocation!!.putValue(value)
        }

    }

    fun setView(listener: Any, text: String, value: String) {
        viewLocationTxt!!.text = text
        this.value = value
        // Any object that does not implement location throws ClassCastException here.
        mLocation = listener as location?
    }


    interface location {
        fun putValue(value: String?)
    }
}
