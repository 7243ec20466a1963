/*
 * Binds PrintTypeItem entries into list rows. Each row shows the printer's alias and device, an
 * icon chosen by connection type, and a connected or disconnected label. Rows are recycled through
 * a ViewHolder kept as the view tag. Each row's clickable frame carries its list position as a
 * tag, so MyClickListener can turn a click back into a position and pass it to the subclass's
 * myOnClick.
 */
package cn.valrano.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrano.shop.R;
import cn.valrano.shop.item.PrintTypeItem;
import cn.valrano.shop.utils.LogUtils;

public class PrintDeviceAdapter extends RootAdapter{

    public static final String TAG = "PrintDeviceAdapter";
    /**
     * Type codes are compared against PrintTypeItem.getType() to pick the row icon; the Bluetooth
     * service also stamps its items with TYPE_BLUETOOTH_PRINT.
     */
    public static int TYPE_USB_PRINT = 1;
    public static int TYPE_BLUETOOTH_PRINT = 2;
    public static int TYPE_ETH_PRINT = 3;
    public static int TYPE_GPRS_PRINT = 4;
    MyClickListener myClickListener;

    public PrintDeviceAdapter(Context context, MyClickListener listener) {
        super(context);
        myClickListener = listener;
    }

    @Override
    protected View getExView(int position, View convertView, ViewGroup parent) {
        ViewHolder holderView;
        // A fresh row is inflated and its child views are looked up once. Recycled rows reuse the
        // holder saved with setTag, so findViewById is not repeated.
        if (null == convertView){
            holderView = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.common_list_item,null);
            holderView.mImageView = (ImageView) convertView.findViewById(R.id.print_type_img);
            holderView.mDeviceName = (TextView)convertView.findViewById(R.id.device_name);
            holderView.mInfoButton = (ImageView) convertView.findViewById(R.id.group_info_img);
            holderView.connectStatusImg = (ImageView) convertView.findViewById(R.id.connect_status_img);
            holderView.connectStatusTxt = (TextView) convertView.findViewById(R.id.connect_status_txt);
            holderView.mPrintFly = (FrameLayout) convertView.findViewById(R.id.print_fly);
            convertView.setTag(holderView);
        }else{
            holderView = (ViewHolder) convertView.getTag();
        }

        // A position beyond the current list leaves the row unbound and returns it as it is.
        if (mList.size() > position){
            // The list is untyped in this subclass, so elements arrive as Object and must be
            // PrintTypeItem for this cast to hold.
            PrintTypeItem item = (PrintTypeItem) mList.get(position);
            LogUtils.w(TAG, item.getAlias()+"("+item.getDevice()+")");
            holderView.mDeviceName.setText(item.getAlias()+"("+item.getDevice()+")");
            // MyClickListener reads the position stored here. It is rewritten on every bind
            // because a recycled row moves to a new position.
            holderView.mPrintFly.setTag(position);
            holderView.mPrintFly.setOnClickListener(myClickListener);
            if (item.getType()==TYPE_USB_PRINT) {
                holderView.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_usb));
            } else if (item.getType()==TYPE_BLUETOOTH_PRINT){
                holderView.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bluetooth));
            } else if (item.getType()==TYPE_ETH_PRINT){
                holderView.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_eth));
            } else if (item.getType()==TYPE_GPRS_PRINT){
                holderView.mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_gprs));
            }
            // Connected rows get green "connected" text and hide the status image. Disconnected
            // rows use the title bar colour and show the image again, so both branches reset what
            // a recycled row may carry.
            if (item.isIsconnect()){
                holderView.connectStatusTxt.setTextColor(context.getResources().getColor(R.color.green));
                holderView.connectStatusTxt.setText(context.getString(R.string.connected));
                holderView.connectStatusImg.setVisibility(View.GONE);
            } else {
                holderView.connectStatusTxt.setTextColor(context.getResources().getColor(R.color.titleBar));
                holderView.connectStatusTxt.setText(context.getString(R.string.disconnected));
                holderView.connectStatusImg.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView mImageView;
        TextView mDeviceName;
        ImageView mInfoButton;
        ImageView connectStatusImg;
        TextView connectStatusTxt;
        FrameLayout mPrintFly;
    }

    /**
     * Subclasses implement only myOnClick. onClick unboxes the Integer tag set during binding, so
     * a click on the row with tag 2 calls myOnClick(2, view). Attaching this listener to a view
     * without an Integer tag fails the cast.
     */
    public static abstract class MyClickListener implements View.OnClickListener{
        @Override
        public void onClick(final View view) {
            int position = (int)view.getTag();
            myOnClick(position,view);
        }
        public abstract void myOnClick(int position,View view);
    }
}
