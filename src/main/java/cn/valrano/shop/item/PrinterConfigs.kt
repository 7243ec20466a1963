/*
 * Holds a token and selected shop number together with one nested printer configuration of title,
 * kind, type and IP address; every field is nullable.
 */
package cn.valrano.shop.item

class PrinterConfigs {

    var token: String? = null
    var selected_shop_no: String? = null
    var printer_config: Printer_Config? = null

    class Printer_Config {
        var title: String? = null


        var kind: String? = null
        var printer_type: String? = null
        var sn: String? = null
        var ip_address: String? = null
    }

}
