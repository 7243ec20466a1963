/*
 * Mutable holder of nullable identification strings for a client: platform, uuid, versions, model
 * and two client ids.
 */
package cn.valrano.shop.item

class HeaderItem {
    var platform: String? = null
    var uuid: String? = null
    var sn: String? = null
    var app_version: String? = null
    var model: String? = null
    var soft_version: String? = null

    var umeng_client_id: String? = null
    var getui_client_id: String? = null

}
