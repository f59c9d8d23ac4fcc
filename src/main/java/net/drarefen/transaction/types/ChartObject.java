/*
 * Decodes little-endian byte records into chart drawing objects, shows each object's fields as
 * pages of editable form rows, and encodes the edited values back into the same bytes. fromBytes
 * wraps the array and picks a subclass by its type code. Each subclass constructor reads its
 * fields in a fixed order from position 0, turning stored seconds into milliseconds, and toBytes
 * writes them back in the same order into that shared buffer. createView maps a page index to one
 * of the protected build*Row helpers. These find a subclass field by its name through reflection,
 * show its value and install listeners that write every user change straight into that field. The
 * nested text watchers keep typed numbers in a fixed decimal format, and the period adapter feeds
 * a spinner whose index becomes an int field.
 */
package net.drarefen.transaction.types;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.drarefen.transaction.R;
import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.TimeUtils;
import net.drarefen.transaction.ui.widgets.DateTimePicker;

public abstract class ChartObject
{
    /**
     * Numeric keyboard that accepts a minus sign and a decimal point. Point prices, buildDoubleRow
     * and buildNumericRow with price set to true use it, and AngledRay passes it to buildIntRow
     * for its angle.
     */
    private static final int PRICE_INPUT_TYPE = EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_SIGNED | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL;
    private static final int PRICE_POINT = 6;

    /**
     * Buffer a subclass constructor decodes from and toBytes re-encodes into. Both reset byte
     * order and position first, so toBytes can be called any number of times. Going through Buffer
     * for position(0) keeps the call bound to Buffer.position(int), which every runtime has. The
     * backing array must be at least as long as the subclass layout; otherwise get throws
     * BufferUnderflowException while reading and put throws BufferOverflowException while writing.
     */
    protected ByteBuffer _mData;

    /**
     * Returns the editor row for one page index. Every subclass returns null for a page outside
     * its own case list, and also when its inflater or context is null.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, int page);
    /**
     * Writes the current field values over the start of the shared buffer and returns its whole
     * backing array. Bytes past the subclass layout are returned exactly as they were read.
     */
    public abstract byte[] toBytes();
    /**
     * Each subclass returns a fixed constant. It is not the code fromBytes switches on, and
     * several subclasses return the same value; for example, VerticalLine is built for type 0 but
     * returns 2.
     */
    public abstract int getTypeId();

    /**
     * Inflates a plain title/value row and fills both texts. It returns null if either view is
     * absent or is not a TextView. buildIntRow and buildTimeRow build on this row and then fetch
     * the value view again as an EditText.
     */
    private View buildTextRow(LayoutInflater inflater, ViewGroup container, String title, String text)
    {
        View view = inflater.inflate(R.layout.param_text, container, false);
        final View param_title = view.findViewById(R.id.param_title);
        // The instanceof test alone already rejects null. A null result tells every caller to give
        // up on the whole row.
        if(param_title == null || !(param_title instanceof TextView))
            return null;
        ((TextView) param_title).setText(title);

        final View param_value = view.findViewById(R.id.param_value);
        if(param_value == null || !(param_value instanceof TextView))
            return null;
        ((TextView) param_value).setText(text);
        return view;
    }

    /**
     * Builds a row that edits one chart point: a time shown as text and opened in a date-time
     * picker, plus a price typed into an EditText. time names a long field holding milliseconds;
     * pricefield names a double field. Both names must be fields declared on the runtime subclass
     * itself, because getDeclaredField does not search superclasses.
     */
    protected View buildPointRow(LayoutInflater inflater, ViewGroup container, String caption, final String time, final String pricefield)
    {
        View temp = inflater.inflate(R.layout.param_point, container, false);
        final View param_title = temp.findViewById(R.id.param_title);
        if(param_title == null || !(param_title instanceof TextView))
            return null;
        ((TextView) param_title).setText(caption);

        // Both locals are final so that the click listener and the picker callback below can
        // capture them.
        final Field field;
        final Long sec;
        try
        {
            // A wrong or renamed time field name ends here with a null row, because the lookup
            // throws NoSuchFieldException.
            field = getClass().getDeclaredField(time);
            sec = field.getLong(this);
        }
        catch(NoSuchFieldException | IllegalAccessException e)
        {
            return null;
        }

        final View param_time = temp.findViewById(R.id.param_time);
        if(param_time == null || !(param_time instanceof TextView))
            return null;
        // Taking focus away means a tap fires the click listener and opens the picker instead of
        // the soft keyboard.
        param_time.setFocusable(false);
        ((TextView) param_time).setText(TimeUtils.formatTime(sec));
        param_time.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The picker is created fresh on every tap from the tapped view's context. If no
                // dialog comes back, the tap does nothing.
                final DateTimePicker dialog = DateTimePicker.create(v.getContext());
                if(dialog == null)
                    return;

                dialog.setCallback(new DateTimePicker.OnDateTimeSetListener()
                {
                    @Override
                    public void onDateTimeSet(long time)
                    {
                        // A reported time of 0 is ignored, so both the field and the shown text
                        // stay as they were.
                        if(time == 0)
                            return;
                        try
                        {
                            // The picked value is stored as milliseconds, as is. toBytes divides
                            // it by 1000 when the record is written.
                            field.setLong(ChartObject.this, time);
                            ((TextView)v).setText(TimeUtils.formatTime(time));
                        }
                        catch(IllegalAccessException ignored)
                        {}
                    }
                });

                // The picker starts from sec, the time read when this row was built.
                dialog.setPendingTime(sec);
                dialog.show();
            }
        });

        // If this view is missing, the row is dropped as a whole, even though the time part is
        // already wired.
        final EditText param_price = temp.findViewById(R.id.param_price);
        if(param_price == null)
            return null;
        // Sets the signed decimal keyboard, so negative prices can be typed.
        param_price.setInputType(PRICE_INPUT_TYPE);

        // A wrong price field name is swallowed here, and the row is still returned with an
        // unbound price box.
        try
        {
            Field f = getClass().getDeclaredField(pricefield);
            // The watcher is added before setText, so the initial text already passes through it.
            // A stored 1.2345 is reformatted to six places as 1.234500 and written back to the
            // field as 1.2345.
            param_price.addTextChangedListener(new BoundFieldWatcher(this, f, param_price));
            param_price.setText(String.valueOf(f.getDouble(this)));
        }
        catch(NoSuchFieldException | IllegalAccessException ignored)
        {}
        return temp;
    }

    /**
     * Builds a row for a double field that is kept to two decimals. price picks the signed
     * keyboard; otherwise only unsigned decimals can be typed. Because the formatter rounds with
     * FLOOR, the initial setText already truncates the field: a stored 1.509 shows as 1.50, and
     * 1.5 is written back. A stored -1.509 becomes -1.51.
     */
    protected View buildNumericRow(LayoutInflater inflater, ViewGroup container, String caption, String data, boolean price)
    {
        View temp = inflater.inflate(R.layout.param_text, container, false);
        final View param_title = temp.findViewById(R.id.param_title);
        if(param_title == null || !(param_title instanceof TextView))
            return null;
        ((TextView) param_title).setText(caption);

        final EditText param_value = temp.findViewById(R.id.param_value);
        if(param_value == null)
            return null;
        // Deviation rows pass false, so no minus sign can be entered there.
        if(price)
            param_value.setInputType(PRICE_INPUT_TYPE);
        else
            param_value.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);

        try
        {
            Field f = getClass().getDeclaredField(data);
            // The anonymous subclass runs the base reformatting first and then parses the text
            // left after it. A parse failure, such as on a lone minus sign, leaves the field at
            // its previous value.
            param_value.addTextChangedListener(new DecimalInputWatcher(param_value, 2)
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // By this point super has replaced s with the two-decimal form, so the value
                    // stored is the truncated one.
                    super.afterTextChanged(s);
                    if(s == null)
                        return;
                    try
                    {
                        f.setDouble(ChartObject.this, Double.valueOf(s.toString()));
                    }
                    catch(NumberFormatException | IllegalAccessException ignored)
                    {}
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Delegates so the base class still records its input mode before each change;
                    // dropping this call would break the reformatting logic.
                    super.beforeTextChanged(s, start, count, after);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    super.onTextChanged(s, start, before, count);
                }
            });
            // Happens after the watcher is attached, so the shown value and the field are both
            // normalised to two decimals right away.
            param_value.setText(String.valueOf(f.getDouble(this)));
        }
        catch(NoSuchFieldException | IllegalAccessException ignored)
        {}
        return temp;
    }

    /**
     * Builds a row for a bare price: a double field edited with the signed keyboard and the
     * six-decimal bound watcher. It works the same way as the price half of buildPointRow.
     */
    protected View buildDoubleRow(LayoutInflater inflater, ViewGroup container, String caption, String data)
    {
        View temp = inflater.inflate(R.layout.param_text, container, false);
        final View param_title = temp.findViewById(R.id.param_title);
        if(param_title == null || !(param_title instanceof TextView))
            return null;
        ((TextView) param_title).setText(caption);

        final EditText param_value = temp.findViewById(R.id.param_value);
        if(param_value == null)
            return null;
        param_value.setInputType(PRICE_INPUT_TYPE);

        try
        {
            Field f = getClass().getDeclaredField(data);
            // As in buildPointRow, the watcher must be attached before setText; otherwise the
            // first displayed value would not be normalised.
            param_value.addTextChangedListener(new BoundFieldWatcher(this, f, param_value));
            param_value.setText(String.valueOf(f.getDouble(this)));
        }
        catch(NoSuchFieldException | IllegalAccessException ignored)
        {}
        return temp;
    }

    /**
     * Builds a row for a numeric field without reformatting. The field's boxed runtime type
     * chooses the parser: Integer, Double or Long. Each keystroke is parsed and written
     * immediately. Text that does not parse, such as an empty box or "-", is ignored, and the
     * field keeps its last good value.
     */
    protected View buildIntRow(LayoutInflater inflater, ViewGroup container, String caption, String data, int inputType)
    {
        final Field field;
        final Object value;
        try
        {
            field = getClass().getDeclaredField(data);
            // field.get boxes the primitive, so value is an Integer, Long or Double and is never
            // null for these primitive fields. AngledRay's _mAngle gives a Double, so 45.5 shows
            // as "45.5".
            value = field.get(this);
        }
        catch(NoSuchFieldException | IllegalAccessException e)
        {
            return null;
        }
        // The row's text starts as the plain toString form, with no fixed number of decimals.
        View temp = buildTextRow(inflater, container, caption, value.toString());
        if(temp == null)
            return null;

        // buildTextRow has already checked that this view exists as a TextView; here it is taken
        // as an EditText to set the keyboard type.
        final EditText param_value = temp.findViewById(R.id.param_value);
        if(param_value == null)
            return null;
        param_value.setInputType(inputType);
        param_value.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // The type is fixed when the row is built. A field of any other boxed type,
                    // such as Float, is never written.
                    if(value instanceof Integer)
                        field.setInt(ChartObject.this, Integer.parseInt(s.toString()));
                    else
                    if(value instanceof Double)
                        field.setDouble(ChartObject.this, Double.parseDouble(s.toString()));
                    else
                    if(value instanceof Long)
                        field.setLong(ChartObject.this, Long.parseLong(s.toString()));
                }
                catch(NumberFormatException | IllegalAccessException ignored)
                {}
            }
        });
        return temp;
    }

    /**
     * Builds a row that edits only a time field in milliseconds, through the date-time picker. It
     * is used where a point has no price, as in FilledRayPair and the second point of the pips
     * objects.
     */
    protected View buildTimeRow(LayoutInflater inflater, ViewGroup container, String caption, String data)
    {
        Field f;
        final long sec;
        try
        {
            f = getClass().getDeclaredField(data);
            // getLong widens smaller integer fields. A field that is not an integer type throws
            // IllegalArgumentException, which is not caught here.
            sec = f.getLong(this);
        }
        catch(NoSuchFieldException | IllegalAccessException e)
        {
            return null;
        }
        final Field field = f;

        // buildTextRow fills the text with the formatted time, and its null result covers a
        // missing title or value view.
        View temp = buildTextRow(inflater, container, caption, TimeUtils.formatTime(sec));
        if(temp == null)
            return null;

        final EditText param_value = temp.findViewById(R.id.param_value);
        // No null check is needed here because buildTextRow returned the row only after finding
        // this view. Taking focus away makes a tap open the picker.
        param_value.setFocusable(false);
        param_value.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final DateTimePicker dialog = DateTimePicker.create(v.getContext());
                if(dialog == null)
                    return;

                dialog.setCallback(new DateTimePicker.OnDateTimeSetListener()
                {
                    @Override
                    public void onDateTimeSet(long time)
                    {
                        // As in buildPointRow, a zero result leaves everything unchanged. Here the
                        // text is updated before the field is written.
                        if(time == 0)
                            return;
                        ((EditText)v).setText(TimeUtils.formatTime(time));
                        try
                        {
                            field.setLong(ChartObject.this, time);
                        }
                        catch(IllegalAccessException ignored)
                        {}
                    }
                });

                // The picker opens at sec, the time read when the row was built.
                dialog.setPendingTime(sec);
                dialog.show();
            }
        });
        return temp;
    }

    /**
     * Builds a checkbox row for an int field used as a flag. Any nonzero value shows as checked,
     * and changes are stored as 1 or 0. A stored 2 therefore shows checked and becomes 1 once it
     * is toggled off and on again.
     */
    protected View buildCheckRow(LayoutInflater inflater, ViewGroup container, String caption, String data)
    {
        View temp = inflater.inflate(R.layout.param_check, container, false);
        final View param_title = temp.findViewById(R.id.param_title);
        if(param_title == null || !(param_title instanceof TextView))
            return null;
        ((TextView) param_title).setText(caption);

        final View check = temp.findViewById(R.id.check);
        if(check == null || !(check instanceof CheckBox))
            return null;

        final Field field;
        try
        {
            // setChecked runs before the listener is attached, so showing the initial state never
            // writes back to the field.
            field = getClass().getDeclaredField(data);
            ((CheckBox) check).setChecked(field.getInt(this) != 0);
        }
        catch(NoSuchFieldException | IllegalAccessException e)
        {
            // A missing field drops the whole row, unlike buildPointRow's price box, which stays
            // unbound.
            return null;
        }

        ((CheckBox) check).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean value)
            {
                try
                {
                    field.setInt(ChartObject.this, (value? 1: 0));
                }
                catch(IllegalAccessException ignored)
                {}
            }
        });
        return temp;
    }

    /**
     * Spinner adapter listing nine fixed degree names. Because getItemId returns the position, the
     * selected id is the list index 0 to 8, and buildSpinnerRow stores that index in the bound
     * field.
     */
    static class PeriodAdapter extends BaseAdapter
    {
        private static final String[] PERIOD_NAMES =
        {
            "Grand Supercycle",
            "Supercycle",
            "Cycle",
            "Primary",
            "Intermediate",
            "Minor",
            "Minute",
            "Minuette",
            "Subminnuette"
        };

        private final Context context;

        PeriodAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The count comes straight from the name table, so adding a name adds a spinner entry
            // with the next index.
            return PERIOD_NAMES.length;
        }

        @Override
        public Object getItem(int position)
        {
            // No item object is provided; callers work only with positions and ids.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Returning the position keeps each id equal to the index the field stores.
            return position;
        }

        @Override
        public View getView(int position, View slide, ViewGroup parent)
        {
            // A recycled view is reused and only its texts are refreshed; a new one is inflated
            // only when none is passed in.
            View view = slide;
            if(view == null)
                view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_param_spinner, parent, false);

            final TextView param_hint = view.findViewById(R.id.param_hint);
            // Only the closed spinner view shows the hint; the dropdown rows below carry the name
            // alone.
            if(param_hint != null)
                param_hint.setText(R.string.objects_degree);

            final TextView param_title = view.findViewById(R.id.param_title);
            // The bounds check leaves the title untouched for any position past the table.
            if(param_title != null && position < PERIOD_NAMES.length)
                param_title.setText(PERIOD_NAMES[position]);
            return view;
        }

        @Override
        public View getDropDownView(int position, View slide, ViewGroup parent)
        {
            View view = slide;
            if(view == null)
                view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_param_spinner_dropdown, parent, false);

            final TextView param_title = view.findViewById(R.id.param_title);
            if(param_title != null && position < PERIOD_NAMES.length)
                param_title.setText(PERIOD_NAMES[position]);
            return view;
        }
    }

    /**
     * Builds a degree spinner bound to an int field by name. If the spinner view is absent, the
     * inflated row is returned without any binding. A missing field instead returns null, unlike
     * that earlier case.
     */
    protected View buildSpinnerRow(LayoutInflater inflater, ViewGroup container, final String data)
    {
        View view = inflater.inflate(R.layout.param_spinner, container, false);
        final Spinner spinner = (MetaTraderSpinner) view.findViewById(R.id.param_value);
        if(spinner == null)
            return view;
        // The adapter must be set before setSelection, or there would be no entries to select.
        spinner.setAdapter(new PeriodAdapter(inflater.getContext()));

        final Field field;
        final Object value;
        try
        {
            field = getClass().getDeclaredField(data);
            value = field.get(this);
            // The stored int is used directly as the list position, so it is expected to lie in 0
            // to 8.
            spinner.setSelection(field.getInt(this));
        }
        catch(NoSuchFieldException | IllegalAccessException e)
        {
            return null;
        }

        // The listener is attached after the initial selection. On a selection event the item id,
        // which equals the position, is written as the new int value.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // The boxed type is checked once when the row is built, so only int fields are
                    // ever written.
                    if(value instanceof Integer)
                        field.setInt(ChartObject.this, (int) id);
                }
                catch(IllegalAccessException ignored)
                {}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {}
        });
        return view;
    }

    // Record times are stored in seconds and kept in milliseconds in the objects.
    public static ChartObject fromBytes(int type, byte[] array)
    {
        // wrap shares the caller's array instead of copying it, so every later toBytes writes into
        // that same array.
        ByteBuffer data = ByteBuffer.wrap(array);
        // Each constructor sets little-endian order again, so the order set here is only a default
        // for the shared buffer.
        data.order(ByteOrder.LITTLE_ENDIAN);
        // Each code from 0 to 23 builds exactly one subclass; any other code returns null.
        switch(type)
        {
        case 0:
            return new VerticalLine(data);
        case 1:
            return new HorizontalLine(data);
        case 2:
            return new TrendLine(data);
        case 3:
            return new AngledRay(data);
        case 4:
            return new SegmentLine(data);
        case 5:
            return new Ray(data);
        case 6:
            return new FilledFan(data);
        case 7:
            return new FilledDeviationRays(data);
        case 8:
            return new FilledRayPair(data);
        case 9:
            return new RayTriplePointsFill(data);
        case 10:
            return new AngledRayPips(data);
        case 11:
            return new PipsArc(data);
        case 12:
            return new PipsFan(data);
        case 13:
            return new RayPair(data);
        case 14:
            return new PriceRange(data);
        case 15:
            return new Rectangle(data);
        case 16:
            return new Ellipse(data);
        case 17:
            return new FilledRayTriple(data);
        case 18:
            return new RayTriplePoints(data);
        case 19:
            return new FivePointDegreeLines(data);
        case 20:
            return new ThreePointDegreeLines(data);
        case 21:
            return new TwoPointFill(data);
        case 22:
            return new TriangleFill(data);
        case 23:
            return new TrianglePoints(data);
        }
        return null;
    }

    /**
     * Vertical line at one time with a ray flag. Its layout is an int flag followed by a long time
     * in seconds, 12 bytes in all.
     */
    static class VerticalLine extends ChartObject
    {
        public long _mX;
        public int _mRay;

        @SuppressWarnings("MagicConstant")
        public VerticalLine(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mRay = _mData.getInt();
            // Seconds become milliseconds, so a stored 60 is read as 60000.
            _mX = _mData.getLong() * 1000;
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mRay);
            // Integer division truncates toward zero, so 60999 ms is written as 60 and -1500 ms as
            // -1. Any sub-second part chosen in the picker is lost.
            _mData.putLong(_mX / 1000);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            // A null inflater or context gives no row for any page, which keeps context.getString
            // below safe.
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            // Page 0 edits the ray flag and page 1 edits the time; every other page is null.
            switch(page)
            {
            case 0:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray), "_mRay");
            case 1:
                return buildTimeRow(inflater, container, context.getString(R.string.objects_point), "_mX");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 2;
        }
    }

    /**
     * Horizontal line given only by a price. Its layout is one double, 8 bytes.
     */
    static class HorizontalLine extends ChartObject
    {
        public double _mY;

        @SuppressWarnings("MagicConstant")
        public HorizontalLine(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mY = _mData.getDouble();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putDouble(_mY);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            switch(page)
            {
            case 0:
                // Instead of testing for null, this relies on the NullPointerException from a null
                // inflater or context, and turns it into a null row.
                try
                {
                    return buildDoubleRow(inflater, container, inflater.getContext().getString(R.string.objects_point), "_mY");
                }
                catch(NullPointerException ignored)
                {
                    return null;
                }
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 1;
        }
    }

    /**
     * Line through two points with two ray flags. Its layout is two int flags, two long times in
     * seconds and two double prices, 40 bytes in all.
     */
    static class TrendLine extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;
        public int _mRay1, _mRay2;

        @SuppressWarnings("MagicConstant")
        public TrendLine(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            // Reading order must match toBytes exactly; swapping any two lines would shift every
            // later field.
            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            // Pages 0 and 1 are the right and left ray flags, and pages 2 and 3 are the two
            // time/price points.
            switch(page)
            {
            case 0:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 1:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 3:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * Two-point object with no flags. Its layout is two long times followed by two double prices,
     * 32 bytes; all times are written before any price.
     */
    static class SegmentLine extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;

        @SuppressWarnings("MagicConstant")
        public SegmentLine(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            // Puts back the same 32 bytes in the order the constructor read them, converting
            // milliseconds to whole seconds.
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 2;
        }
    }

    /**
     * Same 32-byte layout and the same two point pages as SegmentLine: two times, then two prices.
     */
    static class Ray extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;

        @SuppressWarnings("MagicConstant")
        public Ray(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            // A value above Long.MAX_VALUE / 1000 overflows when multiplied, so the time is only
            // valid for second counts within that range.
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 2;
        }
    }

    /**
     * TrendLine's 40-byte layout followed by an int angle in tenths, 44 bytes in all. The angle is
     * read as a double, so a stored 455 becomes 45.5.
     */
    static class AngledRay extends ChartObject
    {
        double _mY1, _mY2, _mAngle;
        long _mX1, _mX2;
        public int _mRay1, _mRay2;

        @SuppressWarnings("MagicConstant")
        public AngledRay(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            // Casting before dividing keeps the fraction; integer division would turn 455 into 45.
            _mAngle = (double)_mData.getInt() / 10;
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            // The cast truncates toward zero instead of rounding, so 45.58 is written as 455 and
            // -45.58 as -455.
            _mData.putInt((int)(_mAngle * 10));
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 1:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 3:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 4:
                // The angle page uses the unformatted buildIntRow on a double field, so any number
                // of decimals can be typed. Only tenths survive toBytes.
                return buildIntRow(inflater, container, context.getString(R.string.objects_angle), "_mAngle", PRICE_INPUT_TYPE);
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 5;
        }
    }

    /**
     * Same 40-byte layout and four pages as TrendLine: two ray flags, two times, two prices.
     */
    static class RayPair extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;
        public int _mRay1, _mRay2;

        @SuppressWarnings("MagicConstant")
        public RayPair(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 1:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 3:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * Same 32-byte two-point layout as SegmentLine, edited as two time/price pages.
     */
    static class PriceRange extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;

        @SuppressWarnings("MagicConstant")
        public PriceRange(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 2;
        }
    }

    /**
     * Same 32-byte two-point layout as SegmentLine, edited as two time/price pages.
     */
    static class Rectangle extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;

        @SuppressWarnings("MagicConstant")
        public Rectangle(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 2;
        }
    }

    /**
     * An int flag, an int scale in hundredths, then two times and two prices, 40 bytes in all. The
     * flag is edited on the last page and the scale on the first.
     */
    static class Ellipse extends ChartObject
    {
        double _mScale;
        long _mX1, _mX2;
        double _mY1, _mY2;
        int _mEllipse;

        @SuppressWarnings("MagicConstant")
        public Ellipse(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mEllipse = _mData.getInt();
            // A stored 150 gives a scale of 1.5; casting before dividing keeps the fraction.
            _mScale = (double)_mData.getInt() / 100;
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mEllipse);
            // Rounded to the nearest hundredth, e.g. 1.509 is written as 151.
            _mData.putInt((int)Math.round(_mScale * 100));
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                // The scale row keeps two decimals with FLOOR rounding, so a scale typed as 1.509
                // is already 1.50 before toBytes rounds it.
                return buildNumericRow(inflater, container, context.getString(R.string.objects_scale), "_mScale", true);
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ellipse), "_mEllipse");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * A fill flag and two ray flags, then three times and three prices, 60 bytes in all. The fill
     * flag comes first in the bytes but has its own page after the points.
     */
    static class FilledFan extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mRay1, _mRay2, _mFill;

        @SuppressWarnings("MagicConstant")
        public FilledFan(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            // All three ints are read before any time, matching the write order in toBytes.
            _mFill = _mData.getInt();
            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mFill);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            // Pages 0 to 2 are the points, and pages 3 to 5 are the fill, right ray and left ray
            // flags.
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_fill), "_mFill");
            case 4:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 5:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 6;
        }
    }

    /**
     * Three int flags, two times, two prices and an int deviation in hundredths, 48 bytes in all.
     */
    static class FilledDeviationRays extends ChartObject
    {
        double _mY1, _mY2, _mDevNum;
        long _mX1, _mX2;
        public int _mRay1, _mRay2, _mFill;

        @SuppressWarnings("MagicConstant")
        public FilledDeviationRays(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mFill = _mData.getInt();
            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            // Dividing by 100.0 is floating-point division, so 250 gives 2.5 rather than 2.
            _mDevNum = _mData.getInt() / 100.0;
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mFill);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            // Rounded to the nearest hundredth, e.g. 2.507 is written as 251.
            _mData.putInt((int)Math.round(_mDevNum * 100));
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                // Unsigned two-decimal row: a minus sign cannot be typed, and extra decimals are
                // truncated to two before toBytes rounds.
                return buildNumericRow(inflater, container, context.getString(R.string.objects_deviation), "_mDevNum", false);
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_fill), "_mFill");
            case 4:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 5:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 6;
        }
    }

    /**
     * Fill and two ray flags followed by two times, 28 bytes, with no prices. Both points are
     * therefore edited with time-only rows.
     */
    static class FilledRayPair extends ChartObject
    {
        long _mX1, _mX2;
        public int _mRay1, _mRay2, _mFill;

        @SuppressWarnings("MagicConstant")
        public FilledRayPair(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mFill = _mData.getInt();
            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mFill);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            // Times go back as whole seconds, so 90500 ms is written as 90.
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildTimeRow(inflater, container, context.getString(R.string.objects_point), "_mX1");
            case 1:
                return buildTimeRow(inflater, container, context.getString(R.string.objects_point), "_mX2");
            case 2:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_fill), "_mFill");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 4:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 5;
        }
    }

    /**
     * Two ray flags, three times and three prices, 56 bytes in all. The flags come first here,
     * unlike RayTriplePointsFill, where they come last.
     */
    static class RayTriplePoints extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mRay1, _mRay2;

        @SuppressWarnings("MagicConstant")
        public RayTriplePoints(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 1:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 3:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 4:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 5;
        }
    }

    /**
     * Same 60-byte layout as FilledFan. Pages cover only the three points and the two ray flags,
     * so _mFill is written back just as it was read.
     */
    static class FilledRayTriple extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mRay1, _mRay2, _mFill;

        @SuppressWarnings("MagicConstant")
        public FilledRayTriple(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mFill = _mData.getInt();
            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mFill);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 4:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 5;
        }
    }

    /**
     * Two ray flags, two times, one price, an int angle in hundredths and a double pips-per-bar
     * value, 44 bytes in all. The second point has no price, so page 3 is a time-only row.
     */
    static class AngledRayPips extends ChartObject
    {
        double _mY1, _mAngle, _mPipsPerBar;
        long _mX1, _mX2;
        public int _mRay1, _mRay2;

        @SuppressWarnings("MagicConstant")
        public AngledRayPips(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            // Here the angle uses hundredths rather than the tenths AngledRay uses, so a stored
            // 4550 reads as 45.5.
            _mAngle = (double)_mData.getInt() / 100;
            _mPipsPerBar = _mData.getDouble();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            // Rounded to the nearest hundredth, e.g. 45.509 is written as 4551.
            _mData.putInt((int)Math.round(_mAngle * 100));
            _mData.putDouble(_mPipsPerBar);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 1:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 3:
                return buildTimeRow(inflater, container, context.getString(R.string.objects_point), "_mX2");
            case 4:
                // Angle and pips rows are signed two-decimal editors, so each value is truncated
                // to two decimals while being typed.
                return buildNumericRow(inflater, container, context.getString(R.string.objects_angle), "_mAngle", true);
            case 5:
                return buildNumericRow(inflater, container, context.getString(R.string.objects_pips), "_mPipsPerBar", true);
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 6;
        }
    }

    /**
     * Two times, one price, an int direction flag and a double pips-per-bar value, 36 bytes in
     * all. The direction flag sits between the two doubles.
     */
    static class PipsFan extends ChartObject
    {
        double _mY1, _mPipsPerBar;
        long _mX1, _mX2;
        int  _mDirection;

        @SuppressWarnings("MagicConstant")
        public PipsFan(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mDirection = _mData.getInt();
            _mPipsPerBar = _mData.getDouble();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putInt(_mDirection);
            _mData.putDouble(_mPipsPerBar);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildTimeRow(inflater, container, context.getString(R.string.objects_point), "_mX2");
            case 2:
                // The direction int is edited as a checkbox, so any nonzero stored value shows
                // checked and is saved as 1 after a toggle.
                return buildCheckRow(inflater, container, context.getString(R.string.objects_downtrend), "_mDirection");
            case 3:
                return buildNumericRow(inflater, container, context.getString(R.string.objects_pips), "_mPipsPerBar", true);
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * Same 36-byte layout and same four pages as PipsFan.
     */
    static class PipsArc extends ChartObject
    {
        double _mY1, _mPipsPerBar;
        long _mX1, _mX2;
        int  _mDirection;

        @SuppressWarnings("MagicConstant")
        public PipsArc(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mDirection = _mData.getInt();
            _mPipsPerBar = _mData.getDouble();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putInt(_mDirection);
            _mData.putDouble(_mPipsPerBar);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildTimeRow(inflater, container, context.getString(R.string.objects_point), "_mX2");
            case 2:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_downtrend), "_mDirection");
            case 3:
                return buildNumericRow(inflater, container, context.getString(R.string.objects_pips), "_mPipsPerBar", true);
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * Two times, two prices and a trailing int fill flag, 36 bytes in all.
     */
    static class TwoPointFill extends ChartObject
    {
        double _mY1, _mY2;
        long _mX1, _mX2;
        public int _mFilling;

        @SuppressWarnings("MagicConstant")
        public TwoPointFill(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mFilling = _mData.getInt();
        }

        @Override
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            // The fill flag is written last, after both prices, matching the read order.
            _mData.putInt(_mFilling);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_fill), "_mFilling");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 3;
        }
    }

    /**
     * Three times, three prices and a trailing int fill flag, 52 bytes in all.
     */
    static class TriangleFill extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mFilling;

        @SuppressWarnings("MagicConstant")
        public TriangleFill(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
            _mFilling = _mData.getInt();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            _mData.putInt(_mFilling);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_fill), "_mFilling");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * Same 52-byte layout and same four pages as TriangleFill.
     */
    static class TrianglePoints extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mFilling;

        @SuppressWarnings("MagicConstant")
        public TrianglePoints(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
            _mFilling = _mData.getInt();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            _mData.putInt(_mFilling);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_fill), "_mFilling");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 4;
        }
    }

    /**
     * Three times, three prices, then an int degree index and an int lines flag, 56 bytes in all.
     */
    static class ThreePointDegreeLines extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mDegree, _mLines;

        @SuppressWarnings("MagicConstant")
        public ThreePointDegreeLines(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
            // The degree is a spinner index from 0 to 8, read straight from the record.
            _mDegree = _mData.getInt();
            _mLines = _mData.getInt();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            _mData.putInt(_mDegree);
            _mData.putInt(_mLines);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                // The degree page is the PeriodAdapter spinner; it gets no caption string because
                // the spinner row shows its own hint.
                return buildSpinnerRow(inflater, container, "_mDegree");
            case 4:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_lines), "_mLines");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 5;
        }
    }

    /**
     * Five times, five prices, then an int degree index and an int lines flag, 88 bytes in all.
     */
    static class FivePointDegreeLines extends ChartObject
    {
        double _mY1, _mY2, _mY3, _mY4, _mY5;
        long _mX1, _mX2, _mX3, _mX4, _mX5;
        public int _mDegree, _mLines;

        @SuppressWarnings("MagicConstant")
        public FivePointDegreeLines(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            // All five times are read before any price, so the order here must match toBytes field
            // by field.
            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mX4 = _mData.getLong() * 1000;
            _mX5 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
            _mY4 = _mData.getDouble();
            _mY5 = _mData.getDouble();
            _mDegree = _mData.getInt();
            _mLines = _mData.getInt();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putLong(_mX4 / 1000);
            _mData.putLong(_mX5 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            _mData.putDouble(_mY4);
            _mData.putDouble(_mY5);
            _mData.putInt(_mDegree);
            _mData.putInt(_mLines);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            // Pages 0 to 4 are the points, page 5 is the degree spinner and page 6 is the lines
            // flag.
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX4", "_mY4");
            case 4:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX5", "_mY5");
            case 5:
                return buildSpinnerRow(inflater, container, "_mDegree");
            case 6:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_lines), "_mLines");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 7;
        }
    }

    /**
     * Same 56-byte size as RayTriplePoints, but the two ray flags come after the prices instead of
     * before the times.
     */
    static class RayTriplePointsFill extends ChartObject
    {
        double _mY1, _mY2, _mY3;
        long _mX1, _mX2, _mX3;
        public int _mRay1, _mRay2;

        @SuppressWarnings("MagicConstant")
        public RayTriplePointsFill(ByteBuffer data)
        {
            _mData = data;
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);

            _mX1 = _mData.getLong() * 1000;
            _mX2 = _mData.getLong() * 1000;
            _mX3 = _mData.getLong() * 1000;
            _mY1 = _mData.getDouble();
            _mY2 = _mData.getDouble();
            _mY3 = _mData.getDouble();
            // Ray flags are read last here, matching their trailing position in toBytes.
            _mRay1 = _mData.getInt();
            _mRay2 = _mData.getInt();
        }

        @Override
        @SuppressWarnings("Duplicates")
        public byte[] toBytes()
        {
            _mData.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) _mData).position(0);
            _mData.putLong(_mX1 / 1000);
            _mData.putLong(_mX2 / 1000);
            _mData.putLong(_mX3 / 1000);
            _mData.putDouble(_mY1);
            _mData.putDouble(_mY2);
            _mData.putDouble(_mY3);
            _mData.putInt(_mRay1);
            _mData.putInt(_mRay2);
            return _mData.array();
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container, int page)
        {
            if(inflater == null)
                return null;
            final Context context = inflater.getContext();
            if(context == null)
                return null;
            switch(page)
            {
            case 0:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX1", "_mY1");
            case 1:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX2", "_mY2");
            case 2:
                return buildPointRow(inflater, container, context.getString(R.string.objects_point), "_mX3", "_mY3");
            case 3:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_right), "_mRay1");
            case 4:
                return buildCheckRow(inflater, container, context.getString(R.string.objects_ray_left), "_mRay2");
            }
            return null;
        }

        @Override
        public int getTypeId()
        {
            return 5;
        }
    }

    /**
     * Text watcher that keeps an EditText showing a number with exactly ndigits decimals,
     * truncated with FLOOR. It remembers the last value that parsed. Text that cannot be parsed,
     * or a removed decimal point, is replaced by that value in formatted form, so the box can
     * never be left empty.
     */
    static class DecimalInputWatcher implements TextWatcher
    {
        /**
         * Fixed-pattern formatter. US symbols with '.' as separator keep its output parseable by
         * Double.valueOf on any device locale.
         */
        private final DecimalFormat formatter;

        /**
         * Last value that parsed. It starts at 0, so an unparseable first edit shows zero, e.g.
         * "0.00" with two digits.
         */
        private double lastValue = 0;
        private final EditText editText;
        /**
         * Set in beforeTextChanged and read after the change. Its value meanings are listed above
         * beforeTextChanged.
         */
        private int inputMode = 1;

        public DecimalInputWatcher(EditText editText, int ndigits)
        {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            dfs.setDecimalSeparator('.');
            // With ndigits 2 the pattern is "#0.00", and with 0 it is "#0", so there is always at
            // least one integer digit.
            StringBuilder builder = new StringBuilder(ndigits == 0? "#0": "#0.");
            for(int i = 0; i < ndigits; i++)
                builder.append('0');

            formatter = new DecimalFormat(builder.toString(), dfs);
            // FLOOR rounds toward negative infinity, so 1.509 formats as 1.50 but -1.509 as -1.51.
            formatter.setRoundingMode(RoundingMode.FLOOR);
            this.editText = editText;
        }

        // Modes: 3 - the decimal point is being removed, 0 - deletion, 2 - input into empty text, 1 - other input.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Removing exactly one character that is '.' is flagged so the change can be undone.
            // For example, deleting the point in "12.50" gives "1250", which afterTextChanged
            // restores to "12.50".
            if(count == 1 && start < s.length() && s.charAt(start) == '.')
            {
                inputMode = 3;
                return;
            }

            // No inserted characters means a deletion; inserting into empty text is told apart
            // from other typing because the cursor is then placed differently.
            if(after == 0)
                inputMode = 0;
            else
            if(s.length() == 0)
                inputMode = 2;
            else
                inputMode = 1;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}

        @Override
        public void afterTextChanged(Editable s)
        {
            // previous keeps the value from before this edit, which the cursor rules below need
            // after lastValue has been updated.
            double previous = this.lastValue;
            double lv = previous;
            try
            {
                // In mode 3 the text is not parsed, so lv stays at the previous value and the
                // removed point comes back.
                if(inputMode != 3)
                {
                    // Parse failures, such as "" or "-", leave lv at the previous value; deleting
                    // everything from "3.50" restores "3.50".
                    lv = Double.valueOf(s.toString());
                    this.lastValue = lv;
                }
            }
            catch(NumberFormatException ignored)
            {}
            // Extra typed decimals are cut here: typing 7 after "1.50" gives 1.507, which formats
            // back to "1.50".
            String fv = formatter.format(lv);

            String val = s.toString();
            // The mode is copied now because s.replace below re-enters this watcher, and the
            // nested beforeTextChanged overwrites inputMode.
            int mode = inputMode;
            // Text already in canonical form ends the call. This is also what stops the nested
            // call that s.replace triggers.
            if(val.equals(fv))
                return;
            // Replacing the whole text moves the cursor, so the branches below put it back where
            // typing can continue.
            s.replace(0, s.length(), fv);
            // When the old value was zero and the cursor now sits on the '.', the cursor is moved
            // to just after the first character.
            if(previous == 0.0 && editText.getSelectionStart() >= 0 && editText.getSelectionStart() < fv.length() && fv.charAt(editText.getSelectionStart()) == '.')
                editText.setSelection(1);
            else
            if(lv == 0.0 && editText.getSelectionStart() == 0 && fv.length() > 0)
                editText.setSelection(1);
            else
            if(mode == 2 && fv.length() > 0)
                editText.setSelection(1);
            else
            if(editText.getSelectionEnd() < fv.length() && mode == 1)
            {
                if(editText.getSelectionEnd() == 0)
                    editText.setSelection(0, 1);
                else
                    editText.setSelection(editText.getSelectionEnd() + 1);
            }
            else
            if(mode == 0 && editText.getSelectionStart() == editText.getSelectionEnd() && editText.getSelectionEnd() == fv.length() && val.length() < fv.length())
                editText.setSelection(val.length());
        }
    }

    /**
     * Six-decimal watcher that, after reformatting, writes the parsed text into a double field of
     * its owner. Point prices and bare price rows use it, so those fields hold values truncated to
     * six decimals, e.g. 1.2345678 becomes 1.234567.
     */
    static class BoundFieldWatcher extends DecimalInputWatcher
    {
        private final Field fieldRef;
        private final ChartObject owner;

        public BoundFieldWatcher(ChartObject owner, Field field, EditText edittext)
        {
            // Six decimals is fixed here; the two-decimal rows use the base class directly
            // instead.
            super(edittext, 6);
            fieldRef = field;
            this.owner = owner;
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // super may replace the text, which re-enters this override, so the field is written
            // in the nested call as well. The last write uses the final formatted text.
            super.afterTextChanged(s);
            // A null field or owner still gets the reformatting; only the write-back is skipped.
            if(fieldRef == null || owner == null)
                return;
            try
            {
                // Text that fails to parse leaves the field at its previous value; after super has
                // run, such text occurs only when the formatted value itself cannot be parsed.
                fieldRef.setDouble(owner, Double.valueOf(s.toString()));
            }
            catch(NumberFormatException | IllegalAccessException ignored)
            {}
        }
    }
}
