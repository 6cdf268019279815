/*
 * Shows StationManager's featured stations in a RecyclerView, reading that list by position for
 * the count, each bind and each click, so its order is the display order. Each holder is themed
 * once when created; binding sets the text, logo, favorite star, the highlight for the selected
 * station and the equalizer animation for the playing one. Clicking a row broadcasts a play
 * request with the station as JSON, and the star toggles its favorite state through
 * StationManager.
 */
package app.stationlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.CountryConfig;

import images.ImageLoader;

import com.google.gson.Gson;

import model.Station;

import brivorio.miradiode.R;

import app.radio.StationManager;

import app.settings.AppSettings;

import app.theme.ThemeColors;

/**
 * Adaptador del RecyclerView para mostrar el listado principal de emisoras.
 */
public class StationListAdapter extends RecyclerView.Adapter<StationListAdapter.StationViewHolder> {
    /**
     * ViewHolder principal para una emisora destacada.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;
        public final TextView commentView;
        public final ImageView logoView;
        public final ImageView favoriteIcon;
        public final ImageView equalizerIcon;

        public StationViewHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext().getApplicationContext();

            nameView = itemView.findViewById(R.id.txtnombre_filaemisora);
            commentView = itemView.findViewById(R.id.txtcomentario_filaemisora);
            logoView = itemView.findViewById(R.id.imgemisora_filaemisora);
            favoriteIcon = itemView.findViewById(R.id.imgfavorito_filaemisora);
            equalizerIcon = itemView.findViewById(R.id.img_equalizer);

            int color;

            // Dark themes dim the logo to alpha 180 and tint the equalizer with the primary text
            // color on extended themes or the light primary color otherwise; light themes tint it
            // with the primary color.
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

            // Clicks anywhere on the row that no child view handles itself go to onItemClick.
            itemView.setOnClickListener(view -> onItemClick(itemView, view));
        }

        private void onItemClick(View parentView, View view) {
            // Same play broadcast as the favorites list, but the station comes from the featured
            // list at the holder's current position and is sent as Gson JSON with the country
            // flavor.
            Intent intent = new Intent("Activity.Reproducir.Emisora").setPackage(parentView.getContext().getPackageName())
                    .putExtra("Extra", new Gson().toJson(StationManager.getInstance().getFeatured().get(getBindingAdapterPosition())))
                    .putExtra("App_Flavor", CountryConfig.getFlavor());

            parentView.getContext().sendBroadcast(intent);
        }
    }

    /** Alterna el estado de favorito de la emisora. */
    public static void onFavoriteClick(Station station, Context context, View view) {
        // StationManager owns the favorite state; the star reflects the change the next time this
        // row is bound.
        StationManager.getInstance().toggleFavorite(station, context);
    }

    @Override
    public int getItemCount() {
        // The count reads the featured list live, so changes to it must be reported to this
        // adapter with a notify call.
        return StationManager.getInstance().getFeatured().size();
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        Context context = parent.getContext().getApplicationContext();

        CardView cardView;

        // Grid or row layout is fixed when a holder is created; existing holders keep theirs if
        // the setting changes.
        if (AppSettings.getInstance().getInterfazModoGrid(context)) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_grid_emisora, parent, false);
            cardView = itemView.findViewById(R.id.card_grid_emisora);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_fila_emisora, parent, false);
            cardView = itemView.findViewById(R.id.card_fila_emisora);
        }

        // On older versions the card keeps its layout background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(context));
        }
        return new StationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {

        Station station = StationManager.getInstance().getFeatured().get(position);

        Context context = holder.itemView.getContext().getApplicationContext();

        holder.nameView.setText(station.getName());
        holder.commentView.setText(station.getComment());
        holder.commentView.setSelected(true);

        ImageLoader.getInstance(context).load(station.getImageUrl(), holder.logoView, 20);

        int color;

        // Favorite stations show the filled star tinted with the accent color; others show the
        // outline star in the light accent color.
        if (StationManager.getInstance().getFeatured().get(position).isFavorite()) {
            holder.favoriteIcon.setImageResource(R.drawable.ic_vector_card_favorito);
            color = ThemeColors.getAccentColor(context);
        } else {
            holder.favoriteIcon.setImageResource(R.drawable.ic_vector_card_favorito_off);
            color = ThemeColors.getAccentLightColor(context);
        }
        holder.favoriteIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Highlight for the selected station: dark extended uses light accent, dark standard uses
        // light primary, light extended uses accent, and the standard light theme gives the name
        // the dark primary and the comment the primary color.
        if (StationManager.getInstance().getFeatured().get(position).isSelected()) {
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

        // The equalizer image must be an AnimationDrawable for this cast; it animates and shows
        // only for the playing station and is hidden with INVISIBLE so the row keeps its layout.
        AnimationDrawable animationDrawable = (AnimationDrawable) holder.equalizerIcon.getDrawable();

        if (StationManager.getInstance().getFeatured().get(position).isPlaying()) {
            animationDrawable.start();
            holder.equalizerIcon.setVisibility(View.VISIBLE);
        } else {
            animationDrawable.stop();
            holder.equalizerIcon.setVisibility(View.INVISIBLE);
        }
        // Set on every bind because holders are recycled; the lambda captures this bind's station.
        holder.favoriteIcon.setOnClickListener(view -> onFavoriteClick(station, context, view));
    }
}
