/*
 * Push payload adding a printer name and state string to the fields inherited from PushItem.
 */
package cn.valrano.shop.item

class PrintItem : PushItem() {
    var printer_name: String? = null
    var state: String? = null
}
