/*
 * Open base of OrderItem and PrintItem, sharing a type, version and main printing device uuid.
 */
package cn.valrano.shop.item

open class PushItem {
    var type: String? = null
    var version: String? = null
    var main_printing_device_uuid: String? = null
}
