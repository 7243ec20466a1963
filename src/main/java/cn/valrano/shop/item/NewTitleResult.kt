/*
 * Response wrapping one nullable title string inside its data object.
 */
package cn.valrano.shop.item

class NewTitleResult : Result() {
    var data: Data? = null

    class Data {
        var title: String? = null
    }
}
