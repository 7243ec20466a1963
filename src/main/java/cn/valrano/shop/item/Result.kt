/*
 * Open base holding the nullable success, code and message shared by the response classes here.
 */
package cn.valrano.shop.item

open class Result {
    var success: Boolean? = null
    var code: Int? = null
    var message: String? = null
}
