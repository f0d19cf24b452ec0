/*
 * Holds one goods item as public final fields that only the constructor sets, taking its arguments
 * in the same order as the fields; unit_price is an int.
 */
package com.selvalix.accounts.pay;

public class SelvalixGood {
    public final String goods_id;
    public final String name;
    public final String desc;
    public final String pic;
    public final int unit_price;
    public final int obb;
    public final int order;

    public SelvalixGood(String goods_id, String name, String desc, String pic, int unit_price, int obb, int order) {
        this.goods_id = goods_id;
        this.name = name;
        this.desc = desc;
        this.pic = pic;
        this.unit_price = unit_price;
        this.obb = obb;
        this.order = order;
    }
}
