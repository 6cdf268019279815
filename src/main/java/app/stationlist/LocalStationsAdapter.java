/*
 * Renders the local station page from one flat list of rows owned by StationManager. getItemCount,
 * getItemViewType and onBindViewHolder all read that shared list, never a copy, so any change to
 * it must be followed by a matching notify call. A tap on a group card runs toggleGroup, which
 * moves station rows between the list and the groups' children lists and reports the changed
 * ranges through StationManager. A tap on a station card broadcasts it for playback, and a tap on
 * its heart toggles the favorite and rebinds the row. Holders pick grid or row cards when created,
 * and binding applies theme, selection and play-state colors.
 */
package app.stationlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import app.config.CountryConfig;
import images.ImageLoader;
import com.google.gson.Gson;
import model.ListItem;
import app.radio.StationManager;
import app.settings.AppSettings;
import app.theme.ThemeColors;

import java.util.ArrayList;

import brivorio.miradiode.R;

/**
 * Adapter over the item list shared through StationManager. Type 0 rows are groups and type 1 rows
 * are stations. A group with an empty children list is open, with its stations following it in the
 * list. A collapsed group keeps its stations in children instead.
 */
public class LocalStationsAdapter extends RecyclerView.Adapter {

    /**
     * Favorite state is kept on the station by StationManager; rebinding this one row redraws its
     * heart from isFavorite, and no other rows are touched.
     */
    private void onFavoriteClick(ListItem item, Context context, int position, View view) {
        StationManager.getInstance().toggleFavorite(item.station, context);
        // A row on its way out has no position.
        if (position != RecyclerView.NO_POSITION) notifyItemChanged(position);
    }

    /**
     * Accordion toggle that keeps at most one group open. Example: rows [G1, S1, S2, G2] with G2
     * holding [S3, S4]. Clicking G2 moves S1 and S2 into G1, leaving [G1, G2], then yields [G1,
     * G2, S3, S4] and reports notifyLocalRangeUpdated(1, 2, 2, 2).
     */
    public static void toggleGroup(ListItem group, ArrayList<ListItem> rows, Context context, View view) {
        // Index where the collapsed group's stations used to start; stays 0 when no group was
        // open.
        int removedPosition = 0;
        // True when the clicked group is collapsed, because its stations sit in children.
        boolean bColapsado = group.children.size() > 0;
        // Records that a collapse took place, which later turns the report for a restored group
        // into one update instead of a plain insertion.
        boolean rowsRemoved = false;
        // Number of station rows moved into the collapsed group's children.
        int childrenCount = 0;

        // Collapse the first open group: its stations move into its children list
        for (ListItem row : rows) {
            // A row counts as open when its children list is empty; the first such row in list
            // order is the one collapsed.
            if (row.children.size() == 0) {
                row.children = new ArrayList<>();

                // The index is looked up again on every pass because each remove shifts the rows
                // behind it. Only consecutive type 1 rows belong to this group.
                while (rows.size() > (rows.indexOf(row) + 1) &&
                        rows.get(rows.indexOf(row) + 1).type == 1) {
                    row.children.add(rows.remove(rows.indexOf(row) + 1));
                    childrenCount++;
                }

                // With the stations gone, this is the slot right behind the collapsed group where
                // they began: in the example, G1 at 0 gives 1.
                removedPosition = rows.indexOf(row) + 1;
                rowsRemoved = true;
                // The loop must end here because rows was just modified, and continuing the
                // for-each would throw ConcurrentModificationException.
                break;
            }
        }

        // Read after the collapse, so it already accounts for the removed rows.
        int groupPosition = rows.indexOf(group);
        // With only one group open, the loop above has just collapsed the clicked group itself, so
        // only the removal is reported.
        if (!bColapsado) {
            // Example: with G1 collapsed, clicking the open G2 in [G1, G2, S3, S4] moves S3 and S4
            // into G2 and reports the removal of 2 rows from index 2.
            StationManager.getInstance().notifyLocalRangeRemoved(removedPosition, childrenCount);
        } else {
            // Put the group's stored stations back right after it
            int firstChildPosition = groupPosition + 1;
            // Advanced after each insert, so once the loop ends it points one past the last
            // restored station.
            int childPosition = firstChildPosition;
            for (ListItem child : group.children) {
                // Inserted one by one right behind the group, in their stored order.
                rows.add(childPosition++, child);
            }
            // Emptied so the group now reads as open, both in onBindViewHolder and in the next
            // toggle's search for the open group.
            group.children.clear();
            StationManager manager = StationManager.getInstance();
            // Equals the number of stored stations before the clear above.
            int insertedCount = childPosition - groupPosition - 1;
            // A removal and an insertion both happened, so they are reported together as one
            // replacement.
            if (rowsRemoved) {
                manager.notifyLocalRangeUpdated(removedPosition, childrenCount, firstChildPosition, insertedCount);
            } else {
                // No group was open, so only the restored stations are announced: [G1, G2] with G2
                // holding [S3, S4] reports notifyLocalRangeInserted(2, 2).
                manager.notifyLocalRangeInserted(firstChildPosition, insertedCount);
            }
        }

        // Runs on every toggle with the clicked group's index as read after the collapse.
        StationManager.getInstance().scrollLocalTo(context, groupPosition);
    }

    @Override
    public int getItemCount() {
        // Reads the same list toggleGroup edits, so the count changes as soon as rows move; the
        // notify calls in toggleGroup keep the RecyclerView in step.
        return StationManager.getInstance().getGroupRows().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's type field doubles as the view type: 0 picks a group card in
        // onCreateViewHolder, anything else a station card.
        return StationManager.getInstance().getGroupRows().get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Application context for the image loader, theme colors, analytics and the click
        // listeners, so none of them keep the activity.
        Context context = holder.itemView.getContext().getApplicationContext();
        ArrayList<ListItem> rows = StationManager.getInstance().getGroupRows();
        ListItem item;

        try {
            // A position past the end of the shared list throws here and ends in the catch below
            // without touching the row.
            item = rows.get(position);
            int type = item.type;
            // Type 0 binds as a group and type 1 as a station; any other type binds nothing and
            // keeps the holder's old content.
            if (type == 0) {
                GroupViewHolder groupHolder = (GroupViewHolder) holder;

                // cargo la imagen del grupo
                ImageLoader.getInstance(context).load(item.imageUrl, GroupViewHolder.getGroupImage(groupHolder), 20);
                GroupViewHolder.getTitle(groupHolder).setText(item.title);
                // setSelected(true) lets a marquee-ellipsized title scroll; a TextView marquee
                // moves only while selected.
                GroupViewHolder.getTitle(groupHolder).setSelected(true);

                // An empty children list means the group is open, so the collapse icon and the
                // theme-dependent title color apply.
                if (item.children.size() == 0) {
                    GroupViewHolder.getExpandIcon(groupHolder).setImageResource(R.drawable.ic_vector_card_grupo_colapsar);
                    // Open group colors: accent in the extended dark theme, primary light in the
                    // plain dark theme, primary dark in the light theme.
                    if (ThemeColors.IsDarkTheme(context)) {
                        if (ThemeColors.IsExtendedTheme(context)) {
                            GroupViewHolder.getExpandIcon(groupHolder).setColorFilter(ThemeColors.getAccentColor(context), PorterDuff.Mode.SRC_ATOP);
                            GroupViewHolder.getTitle(groupHolder).setTextColor(ThemeColors.getAccentColor(context));
                        } else {
                            GroupViewHolder.getExpandIcon(groupHolder).setColorFilter(ThemeColors.getPrimaryLightColor(context), PorterDuff.Mode.SRC_ATOP);
                            GroupViewHolder.getTitle(groupHolder).setTextColor(ThemeColors.getPrimaryLightColor(context));
                        }
                    } else {
                        GroupViewHolder.getExpandIcon(groupHolder).setColorFilter(ThemeColors.getPrimaryDarkColor(context), PorterDuff.Mode.SRC_ATOP);
                        GroupViewHolder.getTitle(groupHolder).setTextColor(ThemeColors.getPrimaryDarkColor(context));
                    }

                } else {
                    // Collapsed group: expand icon in the primary light color and title in the
                    // plain text color, whatever the theme.
                    GroupViewHolder.getExpandIcon(groupHolder).setImageResource(R.drawable.ic_vector_card_grupo_expandir);
                    GroupViewHolder.getExpandIcon(groupHolder).setColorFilter(ThemeColors.getPrimaryLightColor(context), PorterDuff.Mode.SRC_ATOP);
                    GroupViewHolder.getTitle(groupHolder).setTextColor(ThemeColors.getPrimaryTextColor(context));
                }
                // The listener captures the item and the shared rows list rather than a position,
                // so it still finds the group after rows shift.
                GroupViewHolder.getRoot(groupHolder).setOnClickListener(view -> toggleGroup(item, rows, context, view));
            } else if (type == 1) {
                // Every station row sets all its colors, icons and animation state on each bind,
                // because holders are reused from other rows.
                StationViewHolder stationHolder = (StationViewHolder) holder;

                StationViewHolder.getCommentView(stationHolder).setText(item.station.getComment());
                StationViewHolder.getNameView(stationHolder).setText(item.station.getName());
                // Selected for the same marquee reason as the group title.
                StationViewHolder.getCommentView(stationHolder).setSelected(true);

                // cargo la imagen de la emisora
                ImageLoader.getInstance(context).load(item.station.getImageUrl(), StationViewHolder.getStationImage(stationHolder), 20);
                // Filled heart in the accent color for favorites, outline in the light accent
                // otherwise.
                if (item.station.isFavorite()) {
                    StationViewHolder.getFavoriteIcon(stationHolder).setImageResource(R.drawable.ic_vector_card_favorito);
                    StationViewHolder.getFavoriteIcon(stationHolder).setColorFilter(ThemeColors.getAccentColor(context), PorterDuff.Mode.SRC_ATOP);
                } else {
                    StationViewHolder.getFavoriteIcon(stationHolder).setImageResource(R.drawable.ic_vector_card_favorito_off);
                    StationViewHolder.getFavoriteIcon(stationHolder).setColorFilter(ThemeColors.getAccentLightColor(context), PorterDuff.Mode.SRC_ATOP);
                }

                // A selected station's name and comment take highlight colors by theme: dark
                // extended uses accent light, dark plain uses primary light, light extended uses
                // accent, and light plain puts a dark name over a primary comment.
                if (item.station.isSelected()) {
                    if (ThemeColors.IsDarkTheme(context)) {
                        if (ThemeColors.IsExtendedTheme(context)) {
                            StationViewHolder.getNameView(stationHolder).setTextColor(ThemeColors.getAccentLightColor(context));
                            StationViewHolder.getCommentView(stationHolder).setTextColor(ThemeColors.getAccentLightColor(context));
                        } else {
                            StationViewHolder.getNameView(stationHolder).setTextColor(ThemeColors.getPrimaryLightColor(context));
                            StationViewHolder.getCommentView(stationHolder).setTextColor(ThemeColors.getPrimaryLightColor(context));
                        }

                    } else {
                        if (ThemeColors.IsExtendedTheme(context)) {
                            StationViewHolder.getNameView(stationHolder).setTextColor(ThemeColors.getAccentColor(context));
                            StationViewHolder.getCommentView(stationHolder).setTextColor(ThemeColors.getAccentColor(context));
                        } else {
                            StationViewHolder.getNameView(stationHolder).setTextColor(ThemeColors.getPrimaryDarkColor(context));
                            StationViewHolder.getCommentView(stationHolder).setTextColor(ThemeColors.getPrimaryColor(context));
                        }
                    }

                } else {
                    // An unselected station goes back to the plain text colors, clearing any
                    // highlight left from the holder's previous row.
                    StationViewHolder.getNameView(stationHolder).setTextColor(ThemeColors.getPrimaryTextColor(context));
                    StationViewHolder.getCommentView(stationHolder).setTextColor(ThemeColors.getSecondaryTextColor(context));
                }

                // The equalizer image must be an AnimationDrawable. Otherwise the cast throws and
                // the catch below stops binding this row.
                AnimationDrawable frameAnimation = (AnimationDrawable) StationViewHolder.getEqualizerIcon(stationHolder).getDrawable();
                // Start and stop both run on every bind, so a holder recycled from a playing row
                // stops its animation and hides the icon.
                if (item.station.isPlaying()) {
                    frameAnimation.start();
                    StationViewHolder.getEqualizerIcon(stationHolder).setVisibility(View.VISIBLE);
                } else {
                    frameAnimation.stop();
                    StationViewHolder.getEqualizerIcon(stationHolder).setVisibility(View.INVISIBLE);
                }
                // The position passed on is the row's index at the tap: rows may have shifted since this
                // bind.
                StationViewHolder.getFavoriteIcon(stationHolder).setOnClickListener(view -> onFavoriteClick(item, context, holder.getBindingAdapterPosition(), view));
            }
        } catch (Exception e) {
            // Any failure while binding, including a holder of the wrong type, is reported and
            // logged. The row keeps whatever was set before the failure.
            Analytics.getInstance(context).logException(e);
            // Only the exception's text is logged under the tag LogmiRadio; the exception itself
            // goes to Crashlytics through Analytics.
            Log.e("LogmiRadio", e.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext().getApplicationContext();
        View view;
        // Taken from the parent's own context, so the inflated cards get the parent's theme.
        LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // si se trata de un grupo
        if (viewType == 0) {
            // Determinar si el grid mode esta activo
            CardView cv = null;
            // Type 0 gets a group card and every other type gets a station card. Grid mode is read
            // only here, so a holder keeps its layout across rebinds.
            if (AppSettings.getInstance().getInterfazModoGrid(context)) {
                view = li != null ? li.inflate(R.layout.card_grid_grupo, parent, false) : null;
                cv = view != null ? view.findViewById(R.id.card_grid_grupo) : null;
            } else {
                view = li != null ? li.inflate(R.layout.card_fila_grupo, parent, false) : null;
                cv = view != null ? view.findViewById(R.id.card_fila_grupo) : null;
            }
            // On API 21 and above the card background color comes from the theme.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (cv != null)) {
                cv.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(parent.getContext().getApplicationContext()));
            }
            // Group cards of either layout go to the same holder, which looks up the same view ids
            // in both.
            return new GroupViewHolder(view);
        } else {
            View stationView;
            CardView cardView = null;
            if (AppSettings.getInstance().getInterfazModoGrid(context)) {
                stationView = li != null ? li.inflate(R.layout.card_grid_emisora, parent, false) : null;
                cardView = stationView != null ? stationView.findViewById(R.id.card_grid_emisora) : null;

            } else {
                stationView = li != null ? li.inflate(R.layout.card_fila_emisora, parent, false) : null;
                cardView = stationView != null ? stationView.findViewById(R.id.card_fila_emisora) : null;
            }
            // On API 21 and above the card background color comes from the theme.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (cardView != null)) {
                cardView.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(parent.getContext().getApplicationContext()));
            }
            // Station cards of either layout go to the same holder, which expects the same view
            // ids in both.
            return new StationViewHolder(stationView);
        }
    }

    /**
     * Caches a group card's views once per holder, so binding does no findViewById lookups.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final ImageView expandIcon;
        public final ImageView groupImage;
        public final View root;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.txttitulo_filagrupo);
            this.expandIcon = itemView.findViewById(R.id.imgiconoexpandido_filagrupo);
            this.groupImage = itemView.findViewById(R.id.imggrupo_filagrupo);
            if (ThemeColors.IsDarkTheme(itemView.getContext().getApplicationContext())) {
                // Alpha 180 of 255 dims the group image in the dark theme.
                this.groupImage.setImageAlpha(180);
            }
            // The whole card is the click target that toggleGroup is attached to during binding.
            this.root = itemView;
        }

        /**
         * Static accessors used by onBindViewHolder; each returns the view found in the
         * constructor.
         */
        public static ImageView getGroupImage(GroupViewHolder g) {
            return g.groupImage;
        }

        public static TextView getTitle(GroupViewHolder g) {
            return g.title;
        }

        public static ImageView getExpandIcon(GroupViewHolder g) {
            return g.expandIcon;
        }

        public static View getRoot(GroupViewHolder g) {
            return g.root;
        }
    }

    /**
     * Caches a station card's views and owns the tap-to-play listener, which reads the row
     * position at tap time.
     */
    public static class StationViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView commentView;
        public final ImageView stationImage;
        public final ImageView favoriteIcon;
        public final ImageView equalizerIcon;

        public StationViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext().getApplicationContext();
            this.nameView = itemView.findViewById(R.id.txtnombre_filaemisora);
            this.commentView = itemView.findViewById(R.id.txtcomentario_filaemisora);
            this.stationImage = itemView.findViewById(R.id.imgemisora_filaemisora);
            this.favoriteIcon = itemView.findViewById(R.id.imgfavorito_filaemisora);
            this.equalizerIcon = itemView.findViewById(R.id.img_equalizer);
            // The equalizer tint is chosen once, when the holder is made; binding only starts,
            // stops, shows or hides it.
            if (ThemeColors.IsDarkTheme(context)) {
                // Alpha 180 of 255 dims the station logo in the dark theme.
                stationImage.setImageAlpha(180);
                if (ThemeColors.IsExtendedTheme(context))
                    equalizerIcon.setColorFilter(ThemeColors.getPrimaryTextColor(context), PorterDuff.Mode.SRC_ATOP);
                else
                    equalizerIcon.setColorFilter(ThemeColors.getPrimaryLightColor(context), PorterDuff.Mode.SRC_ATOP);
            } else {
                equalizerIcon.setColorFilter(ThemeColors.getPrimaryColor(context), PorterDuff.Mode.SRC_ATOP);
            }

            // Set once per holder. The station is looked up in the shared list when tapped, not
            // captured at bind time.
            itemView.setOnClickListener(v -> playStation(itemView, v));
        }

        /**
         * Static accessors used by onBindViewHolder, returning the views found in the constructor.
         */
        public static ImageView getEqualizerIcon(StationViewHolder i) {
            return i.equalizerIcon;
        }

        public static TextView getCommentView(StationViewHolder s) {
            return s.commentView;
        }

        public static TextView getNameView(StationViewHolder s) {
            return s.nameView;
        }

        public static ImageView getStationImage(StationViewHolder s) {
            return s.stationImage;
        }

        public static ImageView getFavoriteIcon(StationViewHolder s) {
            return s.favoriteIcon;
        }

        /**
         * Runs on each tap of the card through the listener set in the constructor, and sends the
         * station as a broadcast rather than calling the player.
         */
        private void playStation(View itemView, View v) {
            // setPackage limits delivery to receivers in this app. The station travels as JSON
            // under "Extra", with the flavor under "App_Flavor".
            // A row on its way out has no position and plays nothing.
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            Intent intent = new Intent("Activity.Reproducir.Emisora").
                    setPackage(itemView.getContext().getPackageName()).
                    putExtra("Extra", new Gson().toJson(StationManager.getInstance().getGroupRows().get(getBindingAdapterPosition()).station)).
                    putExtra("App_Flavor", CountryConfig.getFlavor());
            // Sent through the item view's context; any receiver registered for the action in this
            // package gets the station.
            itemView.getContext().sendBroadcast(intent);
        }
    }


}
