/*
 * Response listing printer configurations together with the main printing device uuid, an
 * auto-print flag and a count of remaining configurations.
 */
package cn.valrano.shop.item

class PrinterConfigsResult : Result() {

    var data: Data? = null

    class Data {
        var main_printing_device_uuid: String? = null
        var auto_print: Boolean? = null
        var printer_configs: List<Printers>? = null
        /**
         * Defaults to 1 rather than null, so the count reads 1 whenever it is never assigned.
         */
        var remaining_printer_configs_count: Int?=1

        class Printers {
            var no: String? = null
            var title: String? = null
            var sn: String? = null
            var printer_type: String? = null
            var ip_address: String? = null

            var cloud_printer_no: String? = null
        }
    }
}
