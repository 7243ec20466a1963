// Stand-in for the ESC/POS template library's PosParam: the values a print task fills its
// template with: keys (placeholder key -> value) and goods (one map per goods row, column
// variable -> value).
package com.sublulu.escp.params;

import java.util.List;
import java.util.Map;

public class PosParam {

    private Map<String, Object> keys;

    private List<Map<String, Object>> goods;

    public Map<String, Object> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, Object> keys) {
        this.keys = keys;
    }

    public List<Map<String, Object>> getGoods() {
        return goods;
    }

    public void setGoods(List<Map<String, Object>> goods) {
        this.goods = goods;
    }
}
