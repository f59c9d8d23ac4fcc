/*
 * Edits the price levels of one chart object. The owner hands in an ObjectInfo through
 * setObjectInfo before the fragment starts; otherwise onStart closes the screen. refreshLevels
 * rebuilds the levels container by asking levelsAdapter for every row: one editable row per level,
 * plus a trailing row for line colour and width. The fields color, width and style hold those
 * shared line parameters. createParamLine reads them from the levels, and the colour picker, width
 * spinner and onShowing write them back into every level. Edits change the Level objects in place,
 * and a Publisher message naming this object closes the screen.
 */
package net.drarefen.transaction.ui.objects;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalObject;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.transaction.ui.indicators.view.ColorsPallet;
import net.drarefen.transaction.ui.indicators.view.LineStyleView;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

public class ObjectLevelsFragment extends BaseListFragment implements View.OnClickListener {
    /**
     * Line parameters shared by all levels. createParamLine reloads them each time the rows are
     * rebuilt, and onShowing copies them back into every level.
     */
    private int color=0xFF0C8DFF;
    private int width=1;
    private int style=1;
    /**
     * One picker instance serves every colour change; each click on the line sample installs a
     * fresh listener on it.
     */
    private final ColorPickerFragment colorDialog=new ColorPickerFragment();

    /**
     * Accepts an inserted chunk only if every character is in the allowed set. One bad character
     * drops the whole chunk, so pasting "A_B" inserts nothing because '_' is not listed, while
     * "A-B" goes in unchanged.
     */
    private static class NameCharacterFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for(int i = start; i < end; i++) {
                if(" $#%()+,-./0123456789:ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b0".indexOf(source.charAt(i))==-1)
                    return "";
            }
            return source;
        }
    }

    // объект которому принадлежат уровни
    private String objectName;
    /**
     * Stays -1 until onViewCreated reads the "chart" argument; it is passed to objectDefaultGet
     * for the reset button and for the default line parameters.
     */
    private int chartIndex;
    private ObjectInfo objectInfo;

    public ObjectLevelsFragment() {
        super(2);
        chartIndex=-1;
    }

    /**
     * Registered for message code 1014 while the fragment is started. Only a message whose object
     * equals objectName closes this screen through handleBack; messages about other objects are
     * ignored.
     */
    private final MessageHandler objectUpdateListener=new MessageHandler() {
        @Override
        public void onMessage(int code,int chartIndex,Object object) {
            // пришло сообщение о редактируемом объекте - возвращаемся
            if(object!=null && object.equals(objectName))
                handleBack();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // получааем параметры
        Bundle args=getArguments();
        // objectName is read on every start and keys both the update subscription and the
        // default-levels lookup.
        objectName=args.getString("EXTRA_OBJECT_NAME",null);
        // пребуем обновления данных
        if(objectName!=null && !objectName.isEmpty())
            Publisher.subscribe((short) 1014,objectUpdateListener);
        // закрываем фрагмент, если данные не получены
        if(objectInfo==null) {
            // Without an ObjectInfo supplied through setObjectInfo there is nothing to edit, so
            // the screen closes; onStop still removes the subscription made above.
            handleBack();
            return;
        }

        refreshLevels();

        setTitle(objectName);
        disableDrawer();
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 1014,objectUpdateListener);
    }

    @Override
    public String getScreenTitle() {
        return "object_levels";
    }

    // контейнер для строк с данными уровней
    private ViewGroup levelsContainer;

    // адаптер для строк с данными уровней
    final BaseAdapter levelsAdapter =new BaseAdapter() {
        @Override
        public int getCount() {
            // There is always at least one row, because the last position is the shared
            // line-parameter row; three levels give a count of 4.
            return 1 + ((objectInfo==null || objectInfo.levels==null) ? 0 : objectInfo.levels.size());
        }

        @Override
        public Object getItem(int position) {
            // Positions past the level list, such as the trailing parameter row, yield null.
            if(objectInfo==null || objectInfo.levels==null || objectInfo.levels.size()<=position)
                return null;
            return objectInfo.levels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so selectedIds holds level indices.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // параметры линий
            if (position +1== getCount())
                return createParamLine(parent);
            // A new row is inflated on every call and convertView is never reused; refreshLevels
            // passes null and rebuilds all rows anyway.
            View view =((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_object_level_edit, parent, false);

            // отображение существующего уровня
            final ObjectInfo.Level levelItem=(ObjectInfo.Level) getItem(position);
            if(levelItem==null)
                return view;

            // уровень
            {
                final EditText edit= (EditText) view.findViewById(R.id.level);
                if(edit!=null) {
                    edit.setText(NumberFormatter.format(levelItem.level,6,true));
                    // Each watcher writes straight into its Level, so edits take effect without a
                    // separate save step.
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            if(s==null)
                                return;
                            // An empty field stores 0.0. Text that does not parse, such as a lone
                            // "-" while typing "-5", leaves the previous value, and the next
                            // keystroke stores -5.0.
                            if(s.length()==0) {
                                levelItem.level=0.0;
                                return;
                            }
                            try {
                                levelItem.level=Double.valueOf(s.toString());
                            } catch (NumberFormatException ignore) {
                            }
                        }
                    });
                }
            }
            // описание
            {
                final EditText edit = (EditText) view.findViewById(R.id.description);
                if (edit!=null) {
                    // limit length, and don't let user enter any unsupported characters
                    edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31), new NameCharacterFilter()});
                    // show level's description
                    edit.setText(levelItem.name);
                    edit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        @Override
                        public void afterTextChanged(Editable s) {
                            // Cleared text stores an empty name rather than null.
                            levelItem.name=s==null ? "" : s.toString();
                        }
                    });
                }
            }
            // флажок выделения
            {
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
                if (checkBox!=null) {
                    if(isSelectionMode()) {
                        checkBox.setVisibility(View.VISIBLE);
                        // The listener is removed before the checked state is set, so restoring
                        // the state from selectedIds cannot call toggleSelection.
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(selectedIds.contains(getItemId(position)));
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                            // toggle selection of this item when checkbox changes
                            toggleSelection(position);
                            }
                        });
                    } else
                        checkBox.setVisibility(View.GONE);
                }
            }
            return view;
        }
    };

    //-- implement list item selection

    @Override
    protected boolean areAllSelected() {
        // The +1 discounts the parameter row, so with 3 levels everything counts as selected once
        // selectedIds holds 3 ids.
        return levelsAdapter.getCount()==(selectedIds.size()+1);
    }

    @Override
    protected void onSelectAll() {
        if(selectedIds==null)
            return;
        // Works as a toggle: a call made when everything is already selected clears the selection
        // instead.
        if (areAllSelected())
            selectedIds.clear();
        else
            for(int position=objectInfo.levels.size()-1; position>=0; position--)
                selectedIds.add((long)position);
        refreshLevels();
    }

    @Override
    protected boolean setSelectionMode(boolean isEnabled) {
        // Only when the base call returns true is the old selection dropped and the rows rebuilt,
        // so the checkboxes appear or vanish.
        boolean prev=super.setSelectionMode(isEnabled);
        if(!prev)
            return false;
        selectedIds.clear();
        refreshLevels();
        return true;
    }

    // Called when the user selects one or more items and wants
    // to remove them from this list
    @Override
    protected void onDeleteSelected() {
        // удаляем линии в обратном порядке
        if(objectInfo==null || objectInfo.levels==null)
            return;
        // Removing from the highest index down keeps the lower indices in selectedIds pointing at
        // the same levels. With levels a, b, c and ids {0, 2}, c goes first, then a, leaving b.
        for(int position=objectInfo.levels.size()-1; position>=0; position--)
            if (selectedIds.contains((long) position))
                objectInfo.levels.remove(position);
        selectedIds.clear();
        refreshLevels();
    }

    //-- parent controller interface

    public void setObjectInfo(ObjectInfo objectInfo) {
        // May be called before the view exists; refreshLevels then does nothing, and onStart
        // builds the rows later.
        this.objectInfo = objectInfo;
        refreshLevels();
    }

    @Override
    public void onShowing() {
        // заносим выбранные параметры во все уровни
        if(objectInfo!=null && objectInfo.levels!=null)
            for(int i=0;i<objectInfo.levels.size();i++) {
                ObjectInfo.Level level=objectInfo.levels.get(i);
                if(level==null)
                    continue;
                level.width=width;
                level.color=color;
                level.style=style;
            }
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, R.id.menu_add_level, 0, R.string.menu_add);
        if (item!=null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(loadIconDrawable(R.drawable.ic_add));
            // Adding is allowed only while fewer than 32 levels exist; a missing list counts as
            // empty.
            item.setEnabled(objectInfo!=null && (objectInfo.levels==null || objectInfo.levels.size()<32));
            super.addMenuItems(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // default is listed first, but only unmatched ids reach it; the add case leaves the switch
        // and returns true.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.menu_add_level:
                if(objectInfo!=null) {
                    if (objectInfo.levels==null)
                        objectInfo.levels=new ArrayList<ObjectInfo.Level>();
                    // A new level starts with an empty name, price 0.0, and the current shared
                    // colour and width.
                    objectInfo.levels.add(new ObjectInfo.Level("", 0.0, color, width, 0));
                }
                refreshLevels();
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_objects, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // получающь аргументы при инициализации
        Bundle args = getArguments();
        if (args != null)
            // индекс графика, к которому привязан объект
            chartIndex=args.getInt("chart",-1);
        super.onViewCreated(view, savedInstanceState);

        // контейнер для строк с данными уровней
        levelsContainer=(ViewGroup)view.findViewById(R.id.levels);

        // видимые вкладки для данного фрагмента
        View tab=view.findViewById(R.id.tab_levels);
        // The inflated layout holds several tabs; only the levels tab is shown here, and the
        // properties tab is hidden.
        if(tab!=null)
            tab.setVisibility(View.VISIBLE);
        tab=view.findViewById(R.id.properties);
        if(tab!=null)
            tab.setVisibility(View.GONE);

        // кнопка сброса значений
        View reset=view.findViewById(R.id.reset);
        if(reset!=null)
           reset.setOnClickListener(this);
    }

    // обработка кнопки сброса
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset:
                TerminalObject terminal=Terminal.current();
                if(terminal==null)
                    return;
                // восстанавлaеваем уровни по умолчанию
                ObjectInfo objectDefaultInfo =terminal.objectDefaultGet(chartIndex,objectName);
                if(objectDefaultInfo!=null && objectInfo!=null) {
                    // The edited list is replaced by the default object's level list and the rows
                    // are rebuilt, so earlier edits no longer show.
                    objectInfo.levels=objectDefaultInfo.levels;
                    refreshLevels();
                }
            break;
        }
    }

    // заполняем сеточку с данными уровней
    private void refreshLevels() {
        if(levelsContainer==null)
            return;
        // Every row is rebuilt from scratch. With 2 levels this adds 3 views, the last being the
        // parameter row.
        levelsContainer.removeAllViews();
        final int c=levelsAdapter.getCount();
        for(int i=0;i<c;i++)
            levelsContainer.addView(levelsAdapter.getView(i,null,levelsContainer));
    }

    private View createParamLine(ViewGroup parent) {
        TerminalObject terminal=Terminal.current();

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returns null when there is no inflater or ObjectInfo; when the row lacks either control,
        // it is returned unwired.
        if (inflater==null|| objectInfo==null)
            return null;
        View row=inflater.inflate(R.layout.param_line, parent, false);
        final LineStyleView lineStyle=(LineStyleView)row.findViewById(R.id.param_line);
        final Spinner paramWidth=(MetaTraderSpinner)row.findViewById(R.id.param_value);
        if(lineStyle==null || paramWidth==null)
            return row;

        // берем текущий цвет, стиль и ширину у первого уровня в нашем списке
        if(objectInfo.levels!=null)
            for(int i=0;i<objectInfo.levels.size();i++) {
                ObjectInfo.Level level=objectInfo.levels.get(i);
                if(level==null)
                    continue;
                color=level.color;
                width=level.width;
                style=level.style;
                break;
            }
        // если массив пуст, то уровни по умолчанию
        if((objectInfo.levels==null || objectInfo.levels.size()==0) && terminal!=null) {
            ObjectInfo objectDefaultInfo =terminal.objectDefaultGet(chartIndex,objectName);
            if(objectDefaultInfo!=null && objectDefaultInfo.levels!=null && objectDefaultInfo.levels.size() > 0) {
                ObjectInfo.Level level=objectDefaultInfo.levels.get(0);
                if(level!=null) {
                    color=level.color;
                    width=level.width;
                    style=level.style;
                }
            }
        }
        lineStyle.setColor(color);
        lineStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current shared colour, and a new listener is attached
                // after each show.
                colorDialog.setSelectedColor(color);
                colorDialog.show(getFragmentManager(), "");
                colorDialog.setColorListener(new ColorsPallet.ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // A choice recolours every level, updates the shared field and the sample,
                        // then closes the picker; with no level list it returns before dismissing.
                        if(objectInfo==null || objectInfo.levels==null)
                            return;
                        // изменяем цвет во всех уровнях сразу
                        for(int i=0;i<objectInfo.levels.size();i++) {
                            ObjectInfo.Level level=objectInfo.levels.get(i);
                            if(level!=null)
                                level.color=color;
                        }
                        ObjectLevelsFragment.this.color=color;
                        lineStyle.setColor(color);
                        colorDialog.dismiss();
                    }
                });
            }
        });

        // список толщин линий
        MetaTraderSpinner.HintAdapter adapter= ObjectInfoFragment.createPixelSpinnerAdapter(getActivity());
        adapter.setHintResource(R.string.objects_style);
        paramWidth.setAdapter(adapter);
        if(objectInfo.levels!=null)
            for(int i=0;i<objectInfo.levels.size();i++) {
                ObjectInfo.Level level=objectInfo.levels.get(i);
                if(level==null)
                    continue;
                // неверную ширину сбрасываем на 1
                if(level.width<1 || level.width>adapter.getCount())
                    level.width=1;
            }
        // Spinner positions are zero-based: width 3 selects position 2, and selecting position 2
        // stores width 3.
        paramWidth.setSelection(width-1);
        paramWidth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // заносим ширину сразу всем уровням
                if(objectInfo.levels!=null)
                    for(int i=0;i<objectInfo.levels.size();i++) {
                        ObjectInfo.Level level=objectInfo.levels.get(i);
                        if(level!=null)
                            level.width=position+1;
                    }
                width=position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // заносим ширину сразу всем уровням
                if(objectInfo.levels!=null)
                    for(int i=0;i<objectInfo.levels.size();i++) {
                        ObjectInfo.Level level=objectInfo.levels.get(i);
                        if(level!=null)
                            level.width=1;
                    }
                width=1;
            }
        });

        return row;
    }
}
