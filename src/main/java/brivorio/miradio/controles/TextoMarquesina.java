/*
 * Sets a text view up, in its constructor, for endless one-line marquee scrolling; the repeat
 * limit of -1 means the marquee repeats without end.
 */
package brivorio.miradio.controles;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line text that scrolls when it does not fit. The marquee runs only while the view is
 * selected, so it starts selected.
 */
public class TextoMarquesina extends AppCompatTextView {

    public TextoMarquesina(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}
