package cn.valrano.shop;

/**
 * Holds the app's custom permission names as constants.
 */
public final class Manifest {
  public static final class permission {
    public static final String shop="getui.permission.GetuiService.cn.huo365.shop";
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION="cn.valrano.shop.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
