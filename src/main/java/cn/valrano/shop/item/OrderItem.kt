/*
 * Push payload for an order, adding order numbers, time, payment total and printing settings to
 * the fields inherited from PushItem.
 */
package cn.valrano.shop.item

class OrderItem : PushItem() {
    var shop_no: String? = null
    var order_no: String? = null
    var order_created_at: String? = null
    var order_payment_total: String? = null
    /**
     * These flags are nullable Booleans, so an absent value stays null rather than reading as
     * false.
     */
    var voice_broadcast: Boolean? = null
    var auto_print: Boolean? = null
    var printer_contents: String? = null
    var printer_contents_compressed: Boolean? = null
    var suborder_number: String? = null
    var remote_printer_contents_uri: String? = null
}
