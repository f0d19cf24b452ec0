/*
 * Feeds a ListView with one row per SelvalixAccount. getView reuses a row's ViewHolder when the
 * list recycles that row, writes username, nickname, token and obb as four text lines, and binds
 * the avatar through xUtils with the circular options from Util. The list is held as given, and
 * updateData only swaps the reference.
 */
package com.selvalix.accountsdkdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvalix.accounts.account.SelvalixAccount;

import java.util.List;

import org.xutils.x;

/**
 * Shows each logged-in SelvalixAccount's fields as text plus its avatar.
 */
public class AccountAdapter extends BaseAdapter {
    private Context mContext;
    private List<SelvalixAccount> mData;

    public AccountAdapter(Context context, List<SelvalixAccount> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView, which does not check for null, is never asked
        // for a row in that case.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData == null ? null : mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an account's id changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated once and its holder is stored as the view's tag. A recycled row
        // takes its holder back from the tag instead of finding the views again.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_account, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SelvalixAccount account = mData.get(position);
        holder.mTxtAccount.setText("Username : " + account.username + "\n" +
                "Nickname : " + account.nickname + "\n" +
                "Token : " + account.token + "\n" +
                "Obb : " + account.obb);
        x.image().bind(holder.mImgAccount, account.avatar, Util.getHeadImageOptions());
        return convertView;
    }

    /**
     * The caller must call notifyDataSetChanged afterwards.
     */
    public void updateData(List<SelvalixAccount> data) {
        mData = data;
    }

    class ViewHolder {
        public ImageView mImgAccount;
        public TextView mTxtAccount;

        public ViewHolder(View itemView) {
            mImgAccount = itemView.findViewById(R.id.img_account);
            mTxtAccount = itemView.findViewById(R.id.txt_account);
        }
    }
}
