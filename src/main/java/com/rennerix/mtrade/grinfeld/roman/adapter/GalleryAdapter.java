/*
 * Shows images from a list of path strings as thumbnails in a RecyclerView, loading each one with
 * Glide. RecyclerItemClickListener is a separate touch listener to be added to the RecyclerView.
 * It turns taps and long presses on a child view into OnItemClickListener callbacks carrying that
 * child's position. The adapter and the listener share no state, so click handling works with any
 * adapter.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennerix.mtrade.grinfeld.roman.R;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ThumbnailViewHolder> {

    private List<String> imagePaths;
    private Context context;

    public static interface OnItemClickListener {
        /**
         * Callback for item clicks.
         *
         * @param view     The view that was clicked
         * @param position The position of the view in the adapter
         */
        void onItemClick(View view, int position);

        /**
         * Callback for item long clicks.
         *
         * @param view     The view that was clicked and held
         * @param position The position of the view in the adapter
         */
        void onItemLongClick(View view, int position);
    }

    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            // The detector classifies the touch stream. onSingleTapUp returning true is what
            // onInterceptTouchEvent checks to spot a tap. Long presses are resolved directly
            // inside onLongPress from the press coordinates.
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the child under the finger; it is null when the press lands between
                    // items, and then no callback fires.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {

            View child = view.findChildViewUnder(e.getX(), e.getY());

            // Because of short-circuiting, the detector only receives events that land on a child
            // while a listener is set. It returns true only for a completed single tap, which
            // triggers onItemClick. Both branches return false, so the RecyclerView never takes
            // the gesture from its children and scrolling still works.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, view.getChildPosition(child));
                return false;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * An inner class that holds the single ImageView each thumbnail row binds into.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public ThumbnailViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }

    public GalleryAdapter(Context mContext, List<String> imagePaths) {
        context = mContext;
        this.imagePaths = imagePaths;
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.gallery_thumbnail, parent, false);
        return new ThumbnailViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
        // Loads the path at this position through Glide, tied to the context given to the
        // constructor.
        com.bumptech.glide.RequestBuilder<?> req = com.bumptech.glide.Glide.with(this.context).load(imagePaths.get(position));
        // Requests a thumbnail at half the target size, 0.5f, alongside the full load.
        req.thumbnail(0.5f);
        req.into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        // One item per path string in the list.
        return imagePaths.size();
    }

}
