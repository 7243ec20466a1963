/*
 * Keeps the app-wide printer lists in static fields: printers that are connected, printers found
 * but not connected, and server printer configs keyed by serial. Status reports come in through
 * updateDeviceList or updateList(item), which match entries by getDevice() and put the new item in
 * place of the old one. updateList() drops entries that have no server config, and the remove
 * methods drop both the list entry and its config. One registered callback is told after
 * updateDeviceList, updateList() and successful removals, so a screen can redraw.
 */
package cn.valrano.shop.Cache;

import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.item.PrinterConfigsResult;
import cn.valrano.shop.utils.LogUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheArrayList {


    private static final String TAG = "CacheArrayList";
    //当前连接的数组
    static List<PrintTypeItem> mConnectedlist = new CopyOnWriteArrayList<>();
    //搜索到但还没连接上的数组
    static List<PrintTypeItem> mDisConnectedList = new CopyOnWriteArrayList<>();
    //服务器的打印机配置
    static Map<String, PrinterConfigsResult.Data.Printers> mServerMap = new HashMap<>();
    /**
     * Only one listener is held; setmCallBack replaces any earlier one, and null turns
     * notification off.
     */
    static CacheArrayListCallBack mCallBack;

    /**
     * Puts the item in the list that matches its isIsconnect() flag. Example: an item for device
     * "A" with isconnect true replaces any "A" in the connected list and removes "A" from the
     * disconnected list; with false the reverse happens. Only the two list monitors are held, one
     * after the other, not the class lock.
     */
    public static void updateDeviceList(PrintTypeItem item) {
        if (item == null) {
            return;
        }
        try {
            //link change
            synchronized (mConnectedlist) {

                if (item.isIsconnect()) {
                    for (PrintTypeItem printTypeItem : mConnectedlist) {
                        if (printTypeItem.getDevice().equals(item.getDevice())) {
                            mConnectedlist.remove(printTypeItem);
                            break;
                        }
                    }
                    // Server values fill only fields that are still null, so an alias already set
                    // on the item is kept.
                    if (item.getAlias() == null && mServerMap.get(item.getDevice()) != null) {
                        item.setAlias(mServerMap.get(item.getDevice()).getTitle());
                    }
                    if (item.getPrinter_config_no() == null && mServerMap.get(item.getDevice()) != null) {
                        item.setPrinter_config_no(mServerMap.get(item.getDevice()).getNo());
                    }

                    // The old entry is removed first and the item is appended, so a refreshed
                    // printer moves to the end.
                    mConnectedlist.add(item);
                } else {
                    for (PrintTypeItem printTypeItem : mConnectedlist) {
                        if (printTypeItem.getDevice().equals(item.getDevice())) {
                            mConnectedlist.remove(printTypeItem);
                            break;
                        }
                    }
                }

            }
            synchronized (mDisConnectedList) {
                if (!item.isIsconnect()) {
                    for (PrintTypeItem printTypeItem : mDisConnectedList) {
                        if (printTypeItem.getDevice().equals(item.getDevice())) {
                            mDisConnectedList.remove(printTypeItem);
                            break;
                        }
                    }
                    if (item.getAlias() == null && mServerMap.get(item.getDevice()) != null) {
                        item.setAlias(mServerMap.get(item.getDevice()).getTitle());
                    }
                    if (item.getPrinter_config_no() == null && mServerMap.get(item.getDevice()) != null) {
                        item.setPrinter_config_no(mServerMap.get(item.getDevice()).getNo());
                    }
                    mDisConnectedList.add(item);
                } else {
                    for (PrintTypeItem printTypeItem : mDisConnectedList) {
                        if (printTypeItem.getDevice().equals(item.getDevice())) {
                            mDisConnectedList.remove(printTypeItem);
                            continue;
                        }
                    }
                }
                // Runs after both lists are updated, whatever state the item reported.
                if (mCallBack != null) {
                    mCallBack.updateCurrentList();
                }
            }

        } catch (Exception e) {
            // Any runtime failure in the matching, such as a null getDevice(), goes to the crash
            // reporter and is printed instead of reaching the caller.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
        }

    }

    /**
     * 从已连接列表中移除打印机
     */
    public static synchronized void removeConnectedList(PrintTypeItem item) {
        if (item == null) {
            return;
        }
        synchronized (mConnectedlist) {
            // The config is dropped even when no list entry matches, but the callback fires only
            // when an entry is actually removed.
            mServerMap.remove(item.getDevice());//移除服务器配置
            for (PrintTypeItem printTypeItem : mConnectedlist) {
                if (printTypeItem.getDevice().equals(item.getDevice())) {
                    mConnectedlist.remove(printTypeItem);
                    if (mCallBack != null) {
                        mCallBack.updateCurrentList();
                    }
                    break;
                }
            }
        }
    }

    public static synchronized void removeDisconnectedList(PrintTypeItem item) {
        if (item == null) {
            return;
        }
        synchronized (mDisConnectedList) {
            mServerMap.remove(item.getDevice());//移除服务器配置
            for (PrintTypeItem printTypeItem : mDisConnectedList) {
                if (printTypeItem.getDevice().equals(item.getDevice())) {
                    mDisConnectedList.remove(printTypeItem);
                    if (mCallBack != null) {
                        mCallBack.updateCurrentList();
                    }
                    break;
                }
            }
        }
    }


    public static void setmCallBack(CacheArrayListCallBack callBack) {
        mCallBack = callBack;
    }

    public interface CacheArrayListCallBack {
        void updateCurrentList();
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes.
     */
    public static List<PrintTypeItem> getmConnectedlist() {
        return mConnectedlist;
    }

    public static List<PrintTypeItem> getmDisConnectedList() {
        return mDisConnectedList;
    }

    /**
     * Adds or replaces the config for printers.getSn(); no callback fires here.
     */
    public static synchronized void setmServerlistMap(PrinterConfigsResult.Data.Printers printers) {
        mServerMap.put(printers.getSn(), printers);
    }

    public static Map<String, PrinterConfigsResult.Data.Printers> getmServerMap() {
        return mServerMap;
    }

    /**
     * The list the device is already in decides its isconnect flag, not the incoming item.
     * Example: a device "B" found only in the disconnected list gets false and replaces the old
     * entry, and a device found in neither list is appended to the disconnected list. No server
     * values are filled in and no callback fires.
     */
    public static synchronized void updateList(PrintTypeItem item) {

        if (item == null) {
            return;
        }
        LogUtils.w(TAG, "updateList:" + item.getDevice());

        boolean notListed = true;
        synchronized (mConnectedlist) {
            for (PrintTypeItem printTypeItem : mConnectedlist) {
                if (printTypeItem.getDevice().equals(item.getDevice())) {
                    item.setIsconnect(true);
                    mConnectedlist.remove(printTypeItem);
                    mConnectedlist.add(item);
                    notListed = false;
                    break;
                }
            }
        }

        synchronized (mDisConnectedList) {
            for (PrintTypeItem printTypeItem : mDisConnectedList) {
                if (printTypeItem.getDevice().equals(item.getDevice())) {
                    item.setIsconnect(false);
                    mDisConnectedList.remove(printTypeItem);
                    mDisConnectedList.add(item);
                    notListed = false;
                }
            }
            if (notListed) {
                mDisConnectedList.add(item);
            }
        }
    }

    /**
     * Removes from both lists every printer whose device has no server config, then notifies the
     * callback once. Example: if the server map has no "C", "C" leaves whichever list held it.
     */
    public static void updateList() {


        synchronized (mDisConnectedList) {
            for (PrintTypeItem printTypeItem : mDisConnectedList) {
                if (mServerMap.get(printTypeItem.getDevice()) == null) {
                    LogUtils.w(TAG, "mDisConnectedList:" + printTypeItem.getDevice());
                    mDisConnectedList.remove(printTypeItem);

                }
            }
        }
        synchronized (mConnectedlist) {
            for (PrintTypeItem printTypeItem : mConnectedlist) {
                if (mServerMap.get(printTypeItem.getDevice()) == null) {
                    LogUtils.w(TAG, "mConnectedlist:" + printTypeItem.getDevice());
                    mConnectedlist.remove(printTypeItem);
                }
            }
            if (mCallBack != null) {
                mCallBack.updateCurrentList();
            }
        }



    }

}
