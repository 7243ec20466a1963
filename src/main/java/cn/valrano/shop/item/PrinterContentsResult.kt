/*
 * Response carrying the printer contents for an order, with flags for auto printing, voice and
 * compression of those contents.
 */
package cn.valrano.shop.item

class PrinterContentsResult : Result() {
    var data: Data? = null

    class Data {
        /**
         * These three flags start at false instead of null, though they can still be set to null.
         */
        var auto_print: Boolean? = false
        var voice_bradcast: Boolean? = false
        var printer_contents: String? = null
        var printer_contents_compressed: Boolean? = false
        var main_printing_device: String? = null
        var suborder_number: String? = null
        var order_no: String? = null
    }
}
