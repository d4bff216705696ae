/*
 * Looks up a row's title TextView and thumbnail ImageView once, when it is built; a field is null
 * if the row lacks that id.
 */
package com.ralrilix.smartcook.objs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilix.smartcook.R;

public class ViewHolder {

    public TextView nameView;
    public ImageView imageView;

    public ViewHolder(View v) {
        nameView = v.findViewById(R.id.nameTxt);
        imageView = v.findViewById(R.id.movieImage);
    }
}
