/*
 * Backs a list of SelvalixGood with rows inflated from item_account, and a null list counts as
 * empty. Row views are recycled through a ViewHolder kept in the view's tag, and each bind
 * attaches the click handler again. updateData only swaps the list, so callers call
 * notifyDataSetChanged afterwards.
 */
package com.selvalix.accountsdkdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvalix.accounts.pay.SelvalixGood;

import java.util.List;

import org.xutils.x;

/**
 * Shows each SelvalixGood's fields as text plus its picture. Clicks are passed on through
 * OnItemClickListener.
 */
public class SDKGoodAdapter extends BaseAdapter {
    private Context mContext;
    private List<SelvalixGood> mData;
    private OnItemClickListener onItemClickListener = null;

    public SDKGoodAdapter(Context context, List<SelvalixGood> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is only asked for positions in a non-null list.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Caching the holder in the tag means findViewById runs once per row view, not on
            // every bind.
            convertView = View.inflate(mContext, R.layout.item_account, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SelvalixGood good = mData.get(position);
        holder.mTxtAccount.setText("goods_id : " + good.goods_id + "\n" +
                "name : " + good.name + "\n" +
                "desc : " + good.desc + "\n" +
                "unit_price : " + good.unit_price + "\n" +
                "obb : " + good.obb + "\n" +
                "order : " + good.order);
        x.image().bind(holder.mImgAccount, good.pic);
        // A keyed tag needs a resource id as its key. The layout id serves here, storing the bound
        // good beside the holder tag.
        holder.itemView.setTag(R.layout.item_account, good);
        // The handler is replaced on every bind, so a recycled row reports the position it now
        // shows. For example, a view reused from row 0 for row 7 reports 7.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != onItemClickListener) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return convertView;
    }

    public void updateData(List<SelvalixGood> data) {
        mData = data;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    class ViewHolder {
        public ImageView mImgAccount;
        public TextView mTxtAccount;
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            mImgAccount = itemView.findViewById(R.id.img_account);
            mTxtAccount = itemView.findViewById(R.id.txt_account);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
