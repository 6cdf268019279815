/*
 * Shows the favorite stations held by StationManager in a RecyclerView and lets the user reorder
 * them by dragging a handle. Every count, bind and click reads StationManager's favorites list by
 * position, so the adapter keeps no copy and the list order is the display order. Touching the
 * handle starts an ItemTouchHelper drag whose callback is given this adapter; onItemMove only
 * animates the row, while the holder's onItemMoved writes the new order through
 * StationManager.moveFavorite. A row click broadcasts a play request carrying the station as JSON,
 * and the star toggles its favorite state.
 */
package app.stationlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.config.CountryConfig;

import images.ImageLoader;

import itemtouch.ItemTouchAdapter;
import itemtouch.ItemTouchHelperCallback;
import itemtouch.ItemTouchViewHolder;

import com.google.gson.Gson;

import model.Station;

import brivorio.miradio.controles.ImageViewDragAndDrop;
import brivorio.miradiode.R;

import app.radio.StationManager;

import app.settings.AppSettings;

import app.theme.ThemeColors;

/**
 * Adaptador para la lista de emisoras favoritas permitiendo reordenamiento.
 * Integra un helper de arrastre para drag & drop.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> implements ItemTouchAdapter {

    /**
     * ViewHolder individual para un favorito, recibe el movimiento por arrastre.
     */
    public static class FavoriteViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final TextView nameView;
        public final TextView commentView;
        public final ImageView logoView;
        public final ImageView favoriteIcon;
        /**
         * Drag handle; the touch listener set in onBindViewHolder starts the reorder drag from it.
         */
        public final ImageViewDragAndDrop dragHandle;
        public final ImageView equalizerIcon;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext().getApplicationContext();

            nameView = itemView.findViewById(R.id.txtnombre_filaemisora);
            commentView = itemView.findViewById(R.id.txtcomentario_filaemisora);
            logoView = itemView.findViewById(R.id.imgemisora_filaemisora);
            favoriteIcon = itemView.findViewById(R.id.imgfavorito_filaemisora);
            dragHandle = itemView.findViewById(R.id.ic_drag_fila);
            dragHandle.setColorFilter(ThemeColors.getPrimaryLightColor(context), PorterDuff.Mode.SRC_ATOP);
            equalizerIcon = itemView.findViewById(R.id.img_equalizer);
            equalizerIcon.setColorFilter(ThemeColors.getPrimaryColor(context), PorterDuff.Mode.SRC_ATOP);

            int color;

            // Dark themes dim the logo to alpha 180 out of 255 and tint the equalizer lighter,
            // with the primary text color on extended themes and the light primary color
            // otherwise; light themes use the primary color.
            if (ThemeColors.IsDarkTheme(context)) {
                logoView.setImageAlpha(180);
                if (ThemeColors.IsExtendedTheme(context)) {
                    color = ThemeColors.getPrimaryTextColor(context);
                } else {
                    color = ThemeColors.getPrimaryLightColor(context);
                }
            } else {
                color = ThemeColors.getPrimaryColor(context);
            }
            equalizerIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            itemView.setOnClickListener(view -> onItemClick(itemView, view));
        }

        private void onItemClick(View parentView, View view) {
            // The intent is limited to this app's package and carries the favorite at the holder's
            // current position, serialized by Gson, plus the country flavor read from
            // CountryConfig.
            Intent intent = new Intent("Activity.Reproducir.Emisora").setPackage(parentView.getContext().getPackageName())
                    .putExtra("Extra", new Gson().toJson(StationManager.getInstance().getFavorites().get(getBindingAdapterPosition())))
                    .putExtra("App_Flavor", CountryConfig.getFlavor());

            parentView.getContext().sendBroadcast(intent);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            // Equal positions mean the row ended where it began, so nothing is written; otherwise
            // both indexes go unchanged to StationManager.moveFavorite, for example 2 and 0 when
            // the third favorite is moved to the top.
            if (fromPosition != toPosition) {
                Context appContext = itemView.getContext().getApplicationContext();
                StationManager.getInstance().moveFavorite(appContext, fromPosition, toPosition);
            }
        }
    }


    /** Alterna el estado de favorito de la emisora. */
    public static void onFavoriteClick(Station station, Context context, View view) {
        // The change is made in StationManager, which owns the favorites list that every method of
        // this adapter reads.
        StationManager.getInstance().toggleFavorite(station, context);
    }

    /**
     * The helper handles drags only after attachDragHelper has attached it to the RecyclerView
     * showing this adapter; its callback receives this adapter.
     */
    public final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(this));

    /**
     * Gesto personalizado: permite iniciar el drag desde el asa.
     */
    private boolean onDragHandleTouch(FavoriteViewHolder viewHolder, View view, MotionEvent event) {
        // performClick keeps click and accessibility handling consistent for a view with a touch
        // listener. Returning true consumes every event on the handle. Only the press starts the
        // drag; the moves and the release that follow belong to it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            view.performClick();
            touchHelper.startDrag(viewHolder);
        }
        return true;
    }

    /**
     * Adjunta el helper al RecyclerView usado por la vista.
     */
    public void attachDragHelper(RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // The count is read live, so any change to the favorites list must be reported to this
        // adapter through a notify call to keep bound positions in step.
        return StationManager.getInstance().getFavorites().size();
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        Context context = parent.getContext().getApplicationContext();
        CardView cardView;

        // The setting is read each time a holder is created, so holders already made keep their
        // grid or row layout after it changes.
        if (AppSettings.getInstance().getInterfazModoGrid(context)) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_grid_emisora_favorito, parent, false);
            cardView = itemView.findViewById(R.id.card_grid_emisora_favorito);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_fila_emisora_favorito, parent, false);
            cardView = itemView.findViewById(R.id.card_fila_emisora_favorito);
        }

        // Before Lollipop the card keeps the background from its layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(context));
        }

        return new FavoriteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {

        // The entry at this same position is read again below for its favorite, selected and
        // playing flags.
        Station station = StationManager.getInstance().getFavorites().get(position);

        Context context = holder.itemView.getContext().getApplicationContext();

        holder.nameView.setText(station.getName());
        holder.commentView.setText(station.getComment());
        holder.commentView.setSelected(true);

        ImageLoader.getInstance(context).load(station.getImageUrl(), holder.logoView, 20);

        int color;

        // Favorites get the filled star in the accent color, others the outline star in the light
        // accent color.
        if (StationManager.getInstance().getFavorites().get(position).isFavorite()) {
            holder.favoriteIcon.setImageResource(R.drawable.ic_vector_card_favorito);
            color = ThemeColors.getAccentColor(context);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.ic_vector_card_favorito_off);
            color = ThemeColors.getAccentLightColor(context);
        }
        holder.favoriteIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The selected station is highlighted with one of four color choices set by the dark and
        // extended theme flags; only the plain light theme gives name and comment different
        // colors.
        if (StationManager.getInstance().getFavorites().get(position).isSelected()) {
            if (ThemeColors.IsDarkTheme(context)) {
                if (ThemeColors.IsExtendedTheme(context)) {
                    holder.nameView.setTextColor(ThemeColors.getAccentLightColor(context));
                    holder.commentView.setTextColor(ThemeColors.getAccentLightColor(context));
                } else {
                    holder.nameView.setTextColor(ThemeColors.getPrimaryLightColor(context));
                    holder.commentView.setTextColor(ThemeColors.getPrimaryLightColor(context));
                }
            } else {
                if (ThemeColors.IsExtendedTheme(context)) {
                    holder.nameView.setTextColor(ThemeColors.getAccentColor(context));
                    holder.commentView.setTextColor(ThemeColors.getAccentColor(context));
                } else {
                    holder.nameView.setTextColor(ThemeColors.getPrimaryDarkColor(context));
                    holder.commentView.setTextColor(ThemeColors.getPrimaryColor(context));
                }
            }
        } else {
            holder.nameView.setTextColor(ThemeColors.getPrimaryTextColor(context));
            holder.commentView.setTextColor(ThemeColors.getSecondaryTextColor(context));
        }

        // The cast expects the equalizer image to be an AnimationDrawable. INVISIBLE hides the
        // idle icon but keeps its space, so the row layout does not shift when playback changes.
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.equalizerIcon.getDrawable();

        if (StationManager.getInstance().getFavorites().get(position).isPlaying()) {
            animationDrawable.start();
            holder.equalizerIcon.setVisibility(View.VISIBLE);
        } else {
            animationDrawable.stop();
            holder.equalizerIcon.setVisibility(View.INVISIBLE);
        }
        // Both listeners are set again on each bind because holders are recycled, and each lambda
        // captures this bind's station and holder.
        holder.favoriteIcon.setOnClickListener(view -> onFavoriteClick(station, context, view));

        holder.dragHandle.setOnTouchListener((handleView, motionEvent) -> onDragHandleTouch(holder, handleView, motionEvent));
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Only animates the row's move; the favorites list is reordered through
        // FavoriteViewHolder.onItemMoved.
        notifyItemMoved(fromPosition, toPosition);
    }
}
