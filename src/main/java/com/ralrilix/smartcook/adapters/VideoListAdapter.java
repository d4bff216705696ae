/*
 * Binds search-result videos into list rows that show a title and thumbnail, play the video on
 * tap, add it to the saved list, and can show an order row linking to a store. Each getView
 * inflates or reuses a row, then picks a store link by testing the title against an ordered set of
 * keywords that have a non-empty link in OnlineStoreDao. It wires every click handler to the
 * hosting MainActivity. A row whose link is exactly "Google Ad" becomes an ad slot instead: its
 * content views are hidden and a banner AdView is loaded. Because rows are recycled, each branch
 * resets the visibility the other branch changes.
 */
package com.ralrilix.smartcook.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.ResultItem;
import com.ralrilix.smartcook.objs.OnlineStoreDao;
import com.ralrilix.smartcook.objs.CryptoHelper;
import com.ralrilix.smartcook.objs.ViewHolder;
import com.ralrilix.smartcook.objs.ImageLoader;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {
    Context context;
    /**
     * Public and read directly by getCount, getItem and getView. Changes made to it appear only
     * after the adapter is notified.
     */
    public ArrayList<ResultItem> videos;
    LayoutInflater inflater;
    private OnlineStoreDao storeDao;
    private CryptoHelper cryptoHelper;
    /**
     * Two store keywords, decoded once in the constructor and used in the order-link tests in
     * getView.
     */
    private String keyLws, keyLwu;
    /**
     * Overwritten on every getView, so it refers to the AdView of the most recently bound row, not
     * one per row.
     */
    private AdView adView;


    public VideoListAdapter(Context c, ArrayList<ResultItem> v) {
        this.context = c;
        this.videos = v;

        storeDao = new OnlineStoreDao(context);
        cryptoHelper = new CryptoHelper(context);

        keyLws = CryptoHelper.decryptString(context.getString(R.string.strCookLWS));
        keyLwu = CryptoHelper.decryptString(context.getString(R.string.strCookLWU));
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // The inflater is fetched on the first getView and reused afterwards.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (v == null) {
            v = inflater.inflate(R.layout.video_list_item, parent, false);
        }

        // A ViewHolder is constructed on every call, including for recycled rows.
        ViewHolder holder = new ViewHolder(v);
        holder.nameView.setText(videos.get(position).getTitle());



        ImageLoader.loadImage(context, videos.get(position).getThumbnailUrl(),
                holder.imageView);

        // The row's views are looked up directly for the listeners and visibility changes below.
        TextView tvName = v.findViewById(R.id.nameTxt);
        ImageView ivImage = v.findViewById(R.id.movieImage);
        TextView tvAddHeartList = v.findViewById(R.id.tvAddHeartList);
        ImageView ivHeart = v.findViewById(R.id.ivVideoListHeartRed);
        LinearLayout llOrder = v.findViewById(R.id.llOrder);
        ImageView ivShopping = v.findViewById(R.id.ivShoppingCart);
        TextView tvOrder = v.findViewById(R.id.tvOrder);
        tvOrder.setText(context.getString(R.string.strMaZ));

        final String link = videos.get(position).getLink();
        final String title = videos.get(position).getTitle();

        // store link of the first keyword found in the title; order row hidden when none
        String strLink = "";
        // Each test needs both a non-empty store link for the keyword and the keyword in the
        // lowercased title. The first test that passes supplies the link, which is fetched a
        // second time to assign it. For example, a title containing both the strCookLZ and
        // strCookLT keywords takes the strCookLZ link. If no test passes, or
        // MainActivity.showOrder is false, strLink stays empty and the order row is GONE.
        int nVisibility = View.VISIBLE;
        if (MainActivity.showOrder) {
            if (!TextUtils.isEmpty(storeDao.getStoreOneLinkByKeywords(context.getString(R.string.strCookLZ)))
                    && title.toLowerCase().contains(context.getString(R.string.strCookLZ))) {
                strLink = storeDao.getStoreOneLinkByKeywords(context.getString(R.string.strCookLZ));
            }
            else if (!TextUtils.isEmpty(storeDao.getStoreOneLinkByKeywords(context.getString(R.string.strCookLS)))
                    && (title.toLowerCase().contains(context.getString(R.string.strCookLS))
                    || title.toLowerCase().contains(context.getString(R.string.strCookLSs)))) {
                strLink = storeDao.getStoreOneLinkByKeywords(context.getString(R.string.strCookLS));
            }
            else if (!TextUtils.isEmpty(storeDao.getStoreOneLinkByKeywords(keyLws))
                    && title.toLowerCase().contains(keyLws.toLowerCase())) {
                strLink = storeDao.getStoreOneLinkByKeywords(keyLws);
            }
            else if (!TextUtils.isEmpty(storeDao.getStoreOneLinkByKeywords(context.getString(R.string.strCookLT)))
                    && title.toLowerCase().contains(context.getString(R.string.strCookLT))) {
                strLink = storeDao.getStoreOneLinkByKeywords(context.getString(R.string.strCookLT));
            }
            else if (!TextUtils.isEmpty(storeDao.getStoreOneLinkByKeywords(keyLwu))
                    && title.toLowerCase().contains(keyLwu)) {
                strLink = storeDao.getStoreOneLinkByKeywords(keyLwu);
            }
            else
                nVisibility = View.GONE;
        }
        else
            nVisibility = View.GONE;

        llOrder.setVisibility(nVisibility);
        // A final copy for the listeners. When the order row is hidden it is the empty string.
        final String finalStrLink = strLink;
        ivShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).openStoreLink(finalStrLink);
            }
        });
        tvOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).openStoreLink(finalStrLink);
            }
        });

        // Playback is skipped when the link is null or empty.
        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(link))
                    ((MainActivity) context).playVideo(title, link);
            }
        });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(link))
                    ((MainActivity) context).playVideo(title, link);
            }
        });

        tvAddHeartList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three static fields are written before addToLoveList, so they hold this
                // row's link and title when it runs. The title is also used as the content.
                MainActivity.loveItemUrl = link;
                MainActivity.loveItemTitle = title;
                MainActivity.loveItemContent = title;
                ((MainActivity) context).addToLoveList();
            }
        });
        ivHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.loveItemUrl = link;
                MainActivity.loveItemTitle = title;
                MainActivity.loveItemContent = title;
                ((MainActivity) context).addToLoveList();
            }
        });

        // init ads
        MobileAds.initialize(context,"YOUR_ADMOB_APP_ID");

        // Looked up for ad rows and content rows alike, so the content branch can hide it.
        this.adView = v.findViewById(R.id.adView);

        // A null link, or anything other than exactly "Google Ad" (case-sensitive), takes the
        // content branch. The ad branch also hides the order row, overriding the visibility set
        // above.
        if (link!=null && link.equals("Google Ad")) {
            ivImage.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
            tvAddHeartList.setVisibility(View.GONE);
            ivHeart.setVisibility(View.GONE);
            llOrder.setVisibility(View.GONE);
            this.adView.setVisibility(View.VISIBLE);

            // A new request is built and loaded on each bind of an ad row. The listener is
            // attached after loadAd, and every callback is empty, so load results are not acted
            // on.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }
            });
        }
        else {
            // Content views are made visible again in case this recycled row last showed an ad.
            // llOrder keeps the visibility computed earlier.
            ivImage.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
            tvAddHeartList.setVisibility(View.VISIBLE);
            ivHeart.setVisibility(View.VISIBLE);

            this.adView.setVisibility(View.GONE);
        }

        return v;
    }

}
