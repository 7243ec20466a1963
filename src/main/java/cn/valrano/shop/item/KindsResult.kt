/*
 * Response whose data is a nullable list of text and value string pairs.
 */
package cn.valrano.shop.item

class KindsResult : Result() {
    var data: List<Data>? = null

    class Data {
        var text: String? = null
        var value: String? = null
    }
}
