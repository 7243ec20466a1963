/*
 * List row showing an icon, a label and a hint. Tapping the label passes the stored value to the
 * type listener set in setView. The connect flag switches the row into a greyed, non-clickable
 * state with the hint shown. setView must run before the first tap, since the click handler uses
 * !! on the listener.
 */
package cn.valrano.shop.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.valrano.shop.R

class TypeView(mContext: Context, attrs: AttributeSet?) : FrameLayout(mContext, attrs) {

    var  printIconImg:ImageView? = null
    var printNameTxt: TextView?=null
    var printHintTxt: TextView? = null
    var value:String ?= null
    var mtype: type? = null

    init {
       val view = LayoutInflater
               .from(mContext)
               .inflate(R.layout.view_type_item, this)

        printNameTxt = view.findViewById(R.id.print_name_txt)
        printHintTxt = view.findViewById(R.id.print_hint_txt)
        printIconImg = view.findViewById(R.id.print_icon_img)

        initEvent()

    }


    private fun initEvent() {
        printNameTxt!!.setOnClickListener {
            // If this runs before setView, mtype is null and it throws.
            mtype!!.putValue(value)

        }


    }
    fun setView(listener: Any, text: String, value: String, connect: Boolean, drawable:Int) {
        printNameTxt!!.text = text
        this.value = value
        // Non-null cast: a null listener or one that does not implement type throws here.
        mtype = listener as type
        printIconImg!!.setImageResource(drawable)
        if (connect){
            printNameTxt!!.setTextColor(resources.getColor(R.color.gray_100))
            // This must follow initEvent, because setting a click listener makes the view
            // clickable again. With clickable false, taps no longer reach that listener.
            printNameTxt!!.isClickable = false
            printHintTxt!!.visibility = View.VISIBLE
        }else{
            printNameTxt!!.setTextColor(resources.getColor(R.color.black_1))
            printNameTxt!!.isClickable = true
            printHintTxt!!.visibility = View.GONE
        }


    }

    interface type {
        fun putValue(value: String?)
    }
}
