/*
 * An image view adding no behavior of its own; the two-argument constructor lets layouts inflate
 * it from XML.
 */
package brivorio.miradio.controles;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The handle of a favorite row: touching it starts dragging the row (see FavoritesAdapter).
 */
public class ImageViewDragAndDrop extends AppCompatImageView {

    public ImageViewDragAndDrop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
