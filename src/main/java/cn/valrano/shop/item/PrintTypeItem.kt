/*
 * Serializable printer entry with a numeric type, config number, device, alias and cloud printer
 * number, plus a connection flag.
 */
package cn.valrano.shop.item

class PrintTypeItem : java.io.Serializable {
    /**
     * Private, so it is read and written only through isIsconnect() and setIsconnect().
     */
    private var isIsconnect = false
    /**
     * Defaults to 0 when never assigned.
     */
    var type
            = 0
    var printer_config_no: String? = null
    var device: String? = null
    var alias: String? = null
    fun isIsconnect(): Boolean {
        return isIsconnect
    }

    var cloud_printer_no: String? = null
    fun setIsconnect(isIsconnect: Boolean) {
        this.isIsconnect = isIsconnect
    }
}
