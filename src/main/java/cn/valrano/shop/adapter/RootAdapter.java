/*
 * Generic BaseAdapter base that owns the backing list and answers count, item and id queries from
 * it. Row construction is left to subclasses through getExView, and getView forwards to it
 * unchanged.
 */
package cn.valrano.shop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/*****************************
 *     通用适配器               *
 *                           *
 ****************************/
public abstract class RootAdapter<T> extends BaseAdapter{
    protected Context context;
    protected List<T> mList = new ArrayList<>();
    public int mCount = 0;

    public RootAdapter(Context context) {
        this.context = context;
    }

    public List<T> getList(){
        return mList;
    }

    /*修改list值*/
    public void setList(List<T> list){
        // A null list is ignored, so the previous data stays. Otherwise the given list reference
        // itself is adopted and the view is told to redraw.
        synchronized (mList){
            if (null!=list){
                mCount = 0;
                mList = list;
                this.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        if(null!=mList){
            return mList.size();
        }else{
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end return null instead of throwing; with 3 items, position 3 gives
        // null.
        if(position>mList.size()-1){
            return null;
        }else{
            return mList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getExView(position,convertView,parent);
    }

    protected abstract View getExView(int position, View convertView, ViewGroup parent);
}
