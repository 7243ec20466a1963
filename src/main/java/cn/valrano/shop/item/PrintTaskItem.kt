/*
 * Nested mutable model of a print task response: a success flag and message, then data holding
 * params, a template and a task. The task carries the strings laid out when printing, such as
 * header, table number, order time, remark, price and footer, plus two flags.
 */
package cn.valrano.shop.item

class PrintTaskItem {

    /**
     * Defaults to false, so a response that never sets it reads as unsuccessful.
     */
    var isSuccess = false
    var message: String? = null
    var data: Data? = null

    class Data {
        var task: Task? = null
        var params: String? = null
        var template: String? = null

        class Task {
            var type: String? = null
            var image_url: String? = null
            var no: String? = null
            var devicenumber: String? = null
            var header: String? = null
            var table_number: String? = null
            var order_time: String? = null
            var person_num: String? = null
            var meta: String? = null
            var remark: String? = null
            var price: String? = null
            var footer: String? = null
            /**
             * Plain Booleans defaulting to false, unlike the nullable flags used by the other
             * classes in this package.
             */
            var isAuto_print = false
            var isVoice = false
        }
    }

}
