package app.stationlist;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import images.ImageLoader;

import java.text.Normalizer;
import java.util.Locale;

import model.Station;
import model.StationList;

import brivorio.miradiode.R;

import org.apache.commons.text.WordUtils;

import app.theme.ThemeColors;

/**
 * Adaptador para la lista de resultados en la búsqueda.
 */
public class SearchResultsAdapter extends ListAdapter<Station, SearchResultsAdapter.StationViewHolder> implements Filterable {
    /**
     * ViewHolder para una fila de resultado de búsqueda.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView locationView;
        public final ImageView logoView;
        public final TextView commentView;

        public StationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txt_nombre);
            locationView = itemView.findViewById(R.id.txt_donde);
            logoView = itemView.findViewById(R.id.img_emisora);
            commentView = itemView.findViewById(R.id.txt_comentario);

            if (ThemeColors.IsDarkTheme(itemView.getContext().getApplicationContext())) {
                // Dark themes dim logos to alpha 180 out of 255.
                logoView.setImageAlpha(180);
            }
            itemView.setOnClickListener(this::onCardClick);
        }

        private void onCardClick(View view) {
            // Indexes the list currently displayed, not the full one. A row on its way out has no
            // position and opens nothing.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Station station = getItem(position);
            listener.onStationClick(station);
        }
    }

    public interface ResultClickListener {
        /** Notifica un clic sobre una emisora resultante. */
        void onStationClick(Station station);
    }

    public final ResultClickListener listener;
    public final StationList originalStations;
    public StationList filteredStations;

    public SearchResultsAdapter(StationList allStations, ResultClickListener listener) {
        super(new SearchResultsAdapter.StationDiffCallback());

        this.listener = listener;
        this.originalStations = allStations;
        // Both references start at the same list. Filtering replaces filteredStations and never
        // modifies originalStations.
        this.filteredStations = allStations;
        submitList(allStations);
    }

    @Override
    public int getItemCount() {
        // Counts the list the RecyclerView was last told about, the same list that binding and clicks
        // index into: a new filter result counts only once its changes are reported.
        return getCurrentList().size();
    }

    @Override
    public SearchResultsAdapter.StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_fila_emisora_busqueda, parent, false);

        // The card background color is set only on API 21 and higher; older devices keep the
        // layout's color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CardView cardView = itemView.findViewById(R.id.card_fila_emisora_busqueda);
            cardView.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(parent.getContext().getApplicationContext()));
        }
        return new SearchResultsAdapter.StationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SearchResultsAdapter.StationViewHolder holder, int position) {

        Station station = getItem(position);

        holder.titleView.setText(station.getName());
        holder.commentView.setText(station.getComment());
        holder.commentView.setSelected(true);

        holder.locationView.setText(WordUtils.capitalizeFully(station.getSourceList(), '.', ',', ' ', '/', '¿', '¡', '-', '('));

        ImageLoader.getInstance(holder.itemView.getContext().getApplicationContext()).load(station.getImageUrl(), holder.logoView, 20);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                // NFD splits accented letters into a base letter plus a mark, and the marks are
                // dropped, so "Cádiz" becomes "cadiz". Locale.US keeps lowercasing independent of
                // the device locale. Station fields are folded the same way (Station.getSearchName,
                // getSearchComment and getAddress).
                String filterStr = Normalizer.normalize(charSequence.toString(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase(Locale.US);

                StationList mFilteredList;

                // A query made only of non-ASCII characters, such as "¡", also ends up empty and
                // shows the full list.
                if (filterStr.isEmpty()) {
                    mFilteredList = SearchResultsAdapter.this.originalStations;
                } else {
                    mFilteredList = new StationList();
                    // Búsqueda simple: coincidencia por nombre, comentario o dirección.
                    for (Station station : SearchResultsAdapter.this.originalStations) {
                        // A station matches when its name, comment or address contains the query.
                        // Matches keep their original order.
                        if (station.getSearchName().toLowerCase(Locale.US).contains(filterStr) ||
                                station.getSearchComment().toLowerCase(Locale.US).contains(filterStr) ||
                                station.getAddress().toLowerCase(Locale.US).contains(filterStr)) {
                            mFilteredList.add(station);
                        }
                    }
                }
                // This runs on the filter's own thread: the result reaches the adapter only in
                // publishResults, on the main thread.
                FilterResults filterResults = new FilterResults();
                filterResults.values = mFilteredList;
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // results.values is a StationList here: either the original list or a newly built
                // one.
                SearchResultsAdapter.this.filteredStations = (StationList) results.values;
                SearchResultsAdapter.this.submitList(SearchResultsAdapter.this.filteredStations);
            }
        };
    }

    /**
     * Callback para comparar elementos de resultados de búsqueda.
     */
    public static class StationDiffCallback extends DiffUtil.ItemCallback<Station> {
        @Override
        public boolean areItemsTheSame(Station oldItem, Station newItem) {
            return sameStation(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(Station oldItem, Station newItem) {
            return sameContent(oldItem, newItem);
        }

        public boolean sameStation(Station oldItem, Station newItem) {
            // Stations are identified by id equality, so getId must not return null.
            return oldItem.getId().equals(newItem.getId());
        }

        public boolean sameContent(Station oldItem, Station newItem) {
            return oldItem.getId().equals(newItem.getId());
        }
    }
}
