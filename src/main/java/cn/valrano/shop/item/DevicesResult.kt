/*
 * Response whose data holds a single nullable uuid, with status fields inherited from Result.
 */
package cn.valrano.shop.item

class DevicesResult : Result() {

    var data: Data? = null

    class Data {
        var uuid: String? = null
    }
}
