/*
 * RecyclerView version of the video list: each row shows a title and thumbnail, plays the video on
 * tap and can add it to the saved list. onCreateViewHolder inflates the row and fills the holder's
 * view fields once. onBindViewHolder then sets the text, image and click handlers for the current
 * position, and each handler calls into the hosting MainActivity.
 */
package com.ralrilix.smartcook.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrilix.smartcook.MainActivity;
import com.ralrilix.smartcook.R;
import com.ralrilix.smartcook.objs.ResultItem;
import com.ralrilix.smartcook.objs.ImageLoader;

import java.util.ArrayList;

public class VideoRecyclerAdapter extends RecyclerView.Adapter<VideoRecyclerAdapter.VideoViewHolder> {

    private Context context;
    private ArrayList<ResultItem> videos;

    public VideoRecyclerAdapter(Context c, ArrayList<ResultItem> v) {
        this.context = c;
        this.videos = v;
    }

    @Override
    public int getItemCount() {
        // Reads the list passed in, so the adapter must be notified after that list changes.
        return videos.size();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {

        holder.nameText.setText(videos.get(position).getTitle());

        ImageLoader.loadImage(context, videos.get(position).getThumbnailUrl(),
                holder.thumbView);

        // Title and link are captured on each bind, so a reused holder's listeners act on the item
        // now shown.
        final String title = videos.get(position).getTitle();
        final String link = videos.get(position).getLink();

        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the link is null or empty.
                if (!TextUtils.isEmpty(link))
                    ((MainActivity) context).playVideo(title, link);
            }
        });

        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(link))
                    ((MainActivity) context).playVideo(title, link);
            }
        });
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static fields are set before addToLoveList, so they hold this row's values
                // when it runs.
                MainActivity.loveItemUrl = link;
                MainActivity.loveItemTitle = title;
                MainActivity.loveItemContent = title;
                ((MainActivity) context).addToLoveList();
            }
        });
    }


    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.item_video_for_recyclerview, parent, false);

        // The fields are assigned here rather than in the constructor, so a VideoViewHolder built
        // any other way would have null fields.
        VideoViewHolder holder = new VideoViewHolder(row);
        holder.nameText = row.findViewById(R.id.tvVideoName);
        holder.idText = row.findViewById(R.id.tvVideoId);
        holder.thumbView = row.findViewById(R.id.ivVideoImage);
        holder.addButton = row.findViewById(R.id.ivAddInMyList);

        return holder;
    }

    // vh
    class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled by onCreateViewHolder right after construction.
         */
        public TextView nameText;
        public TextView idText;
        public ImageView thumbView;
        public ImageView addButton;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

}
