/*
 * Side bar with three entries: order, other and printer. Taps report an entry's key to a jump
 * listener. setView registers that listener, stores whether the printer entry is enabled, and
 * shows the selected or unselected frame for each entry so that exactly one entry looks selected.
 * Taps that come before setView only reach the safe-call on a null listener and send nothing. The
 * order and other taps still write BaseActivity.activity even then.
 */
package cn.valrano.shop.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import cn.valrano.shop.BaseActivity
import cn.valrano.shop.R
import cn.valrano.shop.utils.LogUtils

class SideBarView(mContext: Context, attrs: AttributeSet?) : FrameLayout(mContext, attrs) {

    private val TAG = "SideBarView"
    /**
     * Each entry has a clickable container frame plus a selected frame and an unselected frame,
     * and setView swaps the visibility of the last two.
     */
    private var sidebarOrderFly: FrameLayout? = null
    private var sidebarOtherFly: FrameLayout? = null
    private var sidebarPrinterFly: FrameLayout? = null
    private var sidebarOrderSelectFly: FrameLayout? = null
    private var sidebarPrinterSelectFly: FrameLayout? = null
    private var sidebarOtherSelectFly: FrameLayout? = null
    private var sidebarOrderNoselectFly: FrameLayout? = null
    private var sidebarPrinterNoselectFly: FrameLayout? = null
    private var sidebarOtherNoselectFly: FrameLayout? = null

    private var mJump: jump? = null

    /**
     * Gates the printer tap. It is set on every setView call, and the two-argument overload resets
     * it to true.
     */
    private var isPrinter: Boolean? = true

    init {
        val view = LayoutInflater.from(mContext).inflate(R.layout.sidebar_port, this)
        sidebarOrderFly = view.findViewById(R.id.sidebar_order_fly)
        sidebarOtherFly = view.findViewById(R.id.sidebar_other_fly)
        sidebarPrinterFly = view.findViewById(R.id.sidebar_printer_fly)
        sidebarOrderSelectFly = view.findViewById(R.id.sidebar_order_select_fly)
        sidebarPrinterSelectFly = view.findViewById(R.id.sidebar_printer_select_fly)
        sidebarOtherSelectFly = view.findViewById(R.id.sidebar_other_select_fly)
        sidebarOrderNoselectFly = view.findViewById(R.id.sidebar_order_noselect_fly)
        sidebarPrinterNoselectFly = view.findViewById(R.id.sidebar_printer_noselect_fly)
        sidebarOtherNoselectFly = view.findViewById(R.id.sidebar_other_noselect_fly)
        initEvent()
    }

    

    private fun initEvent() {

        sidebarOrderFly!!.setOnClickListener {
            // Set before the listener runs, so the listener already sees the new value. The
            // printer tap never touches it.
            BaseActivity.activity = "baseActivity"
            mJump?.putIntent("order")
        }

        sidebarOtherFly!!.setOnClickListener {
            BaseActivity.activity = "baseActivity"
            mJump?.putIntent("other")
        }

        sidebarPrinterFly!!.setOnClickListener {
            // When printing is disabled, the tap is dropped silently and the printer entry still
            // shows as selected or unselected as before.
            if (isPrinter!!) {
                mJump?.putIntent("printer")
            }
        }

    }

    fun setView(listener: Any, type: String, printer: Boolean) {
        // The listener is cast from Any. A non-null object that does not implement jump throws
        // ClassCastException.
        mJump = listener as jump?
        isPrinter = printer

        LogUtils.w(TAG, "Type=$type")

        // For "order", the order entry shows its selected frame and the other two show unselected.
        if (type == "order") {
            sidebarOtherSelectFly!!.visibility = View.GONE
            sidebarOtherNoselectFly!!.visibility = View.VISIBLE

            sidebarPrinterSelectFly!!.visibility = View.GONE
            sidebarPrinterNoselectFly!!.visibility = View.VISIBLE

            sidebarOrderNoselectFly!!.visibility = View.GONE
            sidebarOrderSelectFly!!.visibility = View.VISIBLE
        } else if (type == "other") {

            sidebarOtherSelectFly!!.visibility = View.VISIBLE
            sidebarPrinterNoselectFly!!.visibility = View.VISIBLE

            sidebarOrderSelectFly!!.visibility = View.GONE
            sidebarOtherNoselectFly!!.visibility = View.GONE

            sidebarPrinterSelectFly!!.visibility = View.GONE
            sidebarOrderNoselectFly!!.visibility = View.VISIBLE

        } else {
            sidebarOtherNoselectFly!!.visibility = View.VISIBLE
            sidebarPrinterNoselectFly!!.visibility = View.GONE

            sidebarOrderSelectFly!!.visibility = View.GONE
            sidebarOtherSelectFly!!.visibility = View.GONE

            sidebarPrinterSelectFly!!.visibility = View.VISIBLE
            sidebarOrderNoselectFly!!.visibility = View.VISIBLE

        }
    }

    /**
     * Convenience overload that leaves the printer entry enabled.
     */
    fun setView(listener: Any, type: String) {
        setView(listener, type, true)
    }


    interface jump {

        fun putIntent(value: String?)

    }
}
