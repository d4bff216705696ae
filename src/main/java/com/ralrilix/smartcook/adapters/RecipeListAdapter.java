/*
 * Shows the saved LoveItem list as rows, each with a title, a timestamp, a channel label and
 * timer, edit and delete controls. The constructor decrypts string resources once, and getView
 * later matches them against each item's URL to pick the label. Every control click first goes
 * through reportClick and then calls into the hosting MainActivity. Edit and delete store the
 * row's position in the static selectedIndex before that call, so it already holds the clicked row
 * when the activity's method runs. replaceItem swaps one item in the backing list and redraws.
 */
package com.ralrilix.smartcook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.UsageReporter;
import com.ralrilix.smartcook.objs.LoveItem;
import com.ralrilix.smartcook.objs.CryptoHelper;

import java.util.List;

public class RecipeListAdapter extends ArrayAdapter<LoveItem> {

    private Context context;
    private int layoutResID;
    private CryptoHelper cryptoHelper;
    private List<LoveItem> lstItem;
    /**
     * Static, so one value is shared by every instance of this adapter. Edit and delete clicks
     * write the clicked row's position here, and it keeps that value until the next such click.
     */
    public static int selectedIndex;
    /**
     * Match keys and display labels for the channel label in getView. All of them except
     * keyCookAll are set from CryptoHelper.decryptString in the constructor.
     */
    private String keyCookA, keyCookB;
    private String keyCookC, keyCookD;
    private String keyCookE, keyCookF;
    private String keyCookG, keyCookH;
    private String keyFoodH, keyCookAll;



    public RecipeListAdapter(Context context, int layoutResourceID, List<LoveItem> objects){
        super(context, layoutResourceID, objects);
        this.context = context;
        this.layoutResID = layoutResourceID;
        this.lstItem = objects;
        cryptoHelper = new CryptoHelper(context);

        // Decoded once per adapter, so getView only has to compare strings on each bind.
        keyCookA = CryptoHelper.decryptString(context.getString(R.string.strCookMaF));
        keyCookB = CryptoHelper.decryptString(context.getString(R.string.strCookMaG));
        keyCookC = CryptoHelper.decryptString(context.getString(R.string.strCookMaH));
        keyCookD = CryptoHelper.decryptString(context.getString(R.string.strCookMaI));
        keyCookE = CryptoHelper.decryptString(context.getString(R.string.strCookMaJ));
        keyCookF = CryptoHelper.decryptString(context.getString(R.string.strCookMaK));
        keyCookG = CryptoHelper.decryptString(context.getString(R.string.strCookMaL));
        keyCookH = CryptoHelper.decryptString(context.getString(R.string.strCookMaLa));
        // Unlike the others, this resource is used as stored, without decryption. It is the label
        // shown when the URL contains keyFoodH.
        keyCookAll = context.getString(R.string.strCookMA);
        keyFoodH = CryptoHelper.decryptString(context.getString(R.string.strCookFfH));
    }

    // hands the clicked view's resource name to the reporter
    private void reportClick(String tag, String info) {
        // Both static fields are written before the reporter is constructed, and the constructed
        // instance is not kept.
        UsageReporter.tag = tag;
        UsageReporter.info = info;
        new UsageReporter(this.context.getApplicationContext());
    }

    /**
     * Replaces the item in the same list the adapter was built with, then redraws. A position
     * below 0 or at or past the size (for example 5 on a 5-item list) is ignored, with no change
     * and no redraw.
     */
    public void replaceItem(int position, LoveItem l) {
        if (position >= 0 && position < lstItem.size()) {
            lstItem.set(position, l);
            notifyDataSetChanged();
        }
    }

    /**
     * Every row has the same layout, so there is one view type, and getView rebinds a recycled
     * row in full. The count holds however many rows the list has or later gets.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        LinearLayout itemView = null;
        // getItem reads from the list given to the constructor, which is the same list replaceItem
        // changes.
        final LoveItem l = getItem(position);

        // A new row is an empty LinearLayout with layoutResID inflated into it (attachToRoot
        // true). Every row this adapter returns is therefore a LinearLayout, which is what makes
        // the cast on the recycled path valid.
        if (convertView == null) {
            itemView = new LinearLayout(getContext());

            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(layoutResID, itemView, true);
        } else {
            itemView = (LinearLayout) convertView;
        }

        view = itemView;

        final ImageView ivDel = view.findViewById(R.id.ivListDel);
        final TextView tvDel = view.findViewById(R.id.tvListDel);
        final ImageView ivEdit = view.findViewById(R.id.ivListEdit);
        final TextView tvEdit = view.findViewById(R.id.tvListEdit);
        final ImageView ivTimer = view.findViewById(R.id.ivListTimer);
        final TextView tvTimer = view.findViewById(R.id.tvListTimer);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvDate = view.findViewById(R.id.date_text);
        TextView tvChannel = view.findViewById(R.id.tvLoveListChannel);

        tvTitle.setText(l.getContent());
        // The updated-at value is shown as its raw String.valueOf text, with no date formatting.
        tvDate.setText(String.valueOf(l.getUpdatedAt()));

        // The URL is lowercased and the first passing test wins. Containing keyCookB, C, D or E
        // shows that key itself; containing keyFoodH shows keyCookAll; starting with keyCookA
        // shows keyCookF; starting with keyCookH (lowercased only for the test) shows keyCookH;
        // anything else shows keyCookG. For example, a URL containing both keyCookC and keyFoodH
        // is labelled keyCookC, because that test comes first.
        String strUrl = l.getUrl();
        tvChannel.setText((strUrl.toLowerCase().contains(keyCookB)) ? keyCookB
                : (strUrl.toLowerCase().contains(keyCookC)) ? keyCookC
                : (strUrl.toLowerCase().contains(keyCookD)) ? keyCookD
                : (strUrl.toLowerCase().contains(keyCookE)) ? keyCookE
                : (strUrl.toLowerCase().contains(keyFoodH)) ? keyCookAll
                : (strUrl.toLowerCase().startsWith(keyCookA)) ? keyCookF
                : (strUrl.toLowerCase().startsWith(keyCookH.toLowerCase())) ? keyCookH
                : keyCookG);

        // Listeners are set again on every bind, so a recycled row's controls act on the item and
        // position now shown. The context must be a MainActivity, or the cast throws
        // ClassCastException on click. The timer receives the item's pid cast to int.
        ivTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report tag is the clicked view's resource entry name, so the image and the
                // text of the same control report different tags. The info argument is empty in
                // every report here.
                reportClick(context.getResources().getResourceEntryName(v.getId()), "");
                ((MainActivity) context).openTimer((int)l.getPid());
            }
        });
        tvTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(context.getResources().getResourceEntryName(v.getId()), "");
                ((MainActivity) context).openTimer((int)l.getPid());
            }
        });
        // selectedIndex is written before editSelectedItem is called, so it already holds this
        // row's position when that method runs; the item itself is not passed.
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(context.getResources().getResourceEntryName(v.getId()), "");
                RecipeListAdapter.selectedIndex = position;
                ((MainActivity) context).editSelectedItem();
            }
        });
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(context.getResources().getResourceEntryName(v.getId()), "");
                RecipeListAdapter.selectedIndex = position;
                ((MainActivity) context).editSelectedItem();
            }
        });
        // Nothing is removed here. The click records the position and asks MainActivity to show
        // its confirm dialog, with an empty second argument.
        tvDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(context.getResources().getResourceEntryName(v.getId()), "");
                RecipeListAdapter.selectedIndex = position;
                ((MainActivity) context).showConfirmDialog("刪除此筆資料", "");
            }
        });
        ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(context.getResources().getResourceEntryName(v.getId()), "");
                RecipeListAdapter.selectedIndex = position;
                ((MainActivity) context).showConfirmDialog("刪除此筆資料", "");
            }
        });

        return view;
    }
}
