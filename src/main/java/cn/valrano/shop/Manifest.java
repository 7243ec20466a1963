package cn.valrano.shop;

/**
 * Holds the app's custom permission name as a constant.
 */
public final class Manifest {
  public static final class permission {
    public static final String shop="getui.permission.GetuiService.cn.huo365.shop";
  }
}
