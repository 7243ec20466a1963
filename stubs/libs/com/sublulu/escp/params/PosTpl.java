// Stand-in for the ESC/POS template library's PosTpl: a ticket template: header, bill and
// footer elements (each a JSON object with its "type": 0 text, 1 barcode, 2 QR code, 3 image)
// and the goods table columns.
package com.sublulu.escp.params;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class PosTpl {

    private List<JSONObject> header;

    private List<Goods> goods;

    private List<JSONObject> bill;

    private List<JSONObject> footer;

    public List<JSONObject> getHeader() {
        return header;
    }

    public void setHeader(List<JSONObject> header) {
        this.header = header;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    public void setGoods(List<Goods> goods) {
        this.goods = goods;
    }

    public List<JSONObject> getBill() {
        return bill;
    }

    public void setBill(List<JSONObject> bill) {
        this.bill = bill;
    }

    public List<JSONObject> getFooter() {
        return footer;
    }

    public void setFooter(List<JSONObject> footer) {
        this.footer = footer;
    }
}
