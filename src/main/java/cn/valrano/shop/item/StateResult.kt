/*
 * Response whose data reports a single nullable online flag.
 */
package cn.valrano.shop.item

class StateResult : Result() {
    var data: Data? = null

    class Data {
        var online: Boolean? = null
    }
}
