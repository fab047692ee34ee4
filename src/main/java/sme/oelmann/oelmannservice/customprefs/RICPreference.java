package sme.oelmann.oelmannservice.customprefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import sme.oelmann.oelmannservice.R;

/**
 * This class creates a custom {@link DialogPreference} where the user can add, save or delete RICs.
 * The RICBook list is shown in a {@link ListView}.
 * A broadcast is used if the user saves changes: {@link R.string#command_update_selected_rics}
 */
public class RICPreference extends DialogPreference implements View.OnClickListener {
    private EditText etRIC;
    private EditText etName;
    private ListView lvRICBook;
    private ArrayAdapter<String> aaRB;

    //the string list of RICs, names, RICs + names and the selected RICs
    private List<String> listRICs;
    private List<String> listNames;
    /**
     * listRICs, listNames and listRICBook are parallel, so a list row position i refers to
     * listRICs.get(i) and listNames.get(i).
     */
    private List<String> listRICBook;
    private List<String> listDisplayedRICs;
    /**
     * Holds RIC strings, not row positions.
     */
    private List<String> listSelectedRICs;

    //the context is used to get resources and manage SP
    private Context context;

    /**
     * the constructor, set the context var
     *
     * @param context
     * @param attrs
     */
    public RICPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
    }

    @Override
    /**
     * It populates the dialog list view with the RICBOOK
     *
     * @return view for the dialog
     */
    protected View onCreateDialogView() {
        View view = View.inflate(getContext(), R.layout.dialog_ric, null);

        Button bAdd = view.findViewById(R.id.bAdd);
        Button bQuit = view.findViewById(R.id.bQuit_d);
        Button bSave = view.findViewById(R.id.bSave_d);
        Button bDel = view.findViewById(R.id.bDel_d);

        etRIC = view.findViewById(R.id.etRIC_d);
        etName = view.findViewById(R.id.etName_d);
        lvRICBook = view.findViewById(R.id.lvRICBook);

        bAdd.setOnClickListener(this);
        bQuit.setOnClickListener(this);
        bSave.setOnClickListener(this);
        bDel.setOnClickListener(this);

        //load all lists from the SP
        listRICs = loadListFromSP(context.getString(R.string.kLIST_RIC));
        listNames = loadListFromSP(context.getString(R.string.kLIST_NAMES));
        listSelectedRICs = loadListFromSP(context.getString(R.string.kLIST_SELECTED_RICS));
        // loadListFromSP() returns null when nothing is stored, so empty lists are created in that
        // case.
        if (listRICs == null)
            listRICs = new ArrayList<String>();
        if (listNames == null)
            listNames = new ArrayList<String>();
        if (listDisplayedRICs == null)
            listDisplayedRICs = new ArrayList<String>();
        if (listSelectedRICs == null)
            listSelectedRICs = new ArrayList<String>();

        //init list views
        listRICBook = new ArrayList<>();

        if (listRICs != null && listNames != null && listSelectedRICs != null) {
            //created the list that gets displayed as RIC [Name]
            for (int i = 0; i < listNames.size(); i++) {
                // Iterates over listNames and relies on listRICs being at least as long.
                listRICBook.add(listRICs.get(i) + " [" + listNames.get(i) + "]");
            }

            aaRB= new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook);
            lvRICBook.setAdapter(aaRB);

            //check the selected items
            for (int i = 0; i < listSelectedRICs.size(); i++) {
                // Selected RICs are matched by value to their position in listRICs.
                lvRICBook.setItemChecked(listRICs.indexOf(listSelectedRICs.get(i)), true);
            }
        } else {
            listRICs = new ArrayList<>();
            listNames = new ArrayList<>();
        }

        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        //remove the OK and Cancel buttons from the bottom of the dialog's alert window
        builder.setPositiveButton(null, null);
        builder.setNeutralButton(null, null);
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bAdd:
                add();
                break;

            case R.id.bQuit_d:
                // Quit discards additions that were never saved, because the lists are reloaded
                // from preferences the next time the dialog opens.
                getDialog().dismiss();
                break;

            case R.id.bSave_d:
                save();
                break;
            case R.id.bDel_d:
                del();
                break;
            default:
                break;
        }
    }

    //add a RIC to the list
    private void add() {
        String ric = etRIC.getText().toString();
        String name = etName.getText().toString();

        // Both fields are required. Duplicate RICs are rejected, but names may repeat.
        if (ric.length()>0 && name.length()>0 ) {
            // The lists are stored comma separated, so a name with a comma is refused.
            if (name.contains(",")) {
                Toast.makeText(context, R.string.comma_in_name, Toast.LENGTH_SHORT).show();
            } else if (!listRICs.contains(ric)) {
                // The size is checked before adding, so the book holds at most 64 RICs.
                if (listRICs.size()<=63) {
                    listRICs.add(ric);
                    listNames.add(name);

                    listRICBook.add(ric + " [" + name + "]");

                    // The adapter is rebuilt on every add. Checks made since the last save are
                    // replaced by the stored selection.
                    aaRB= new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook);
                    lvRICBook.setAdapter(aaRB);
                    //scroll to the bottom of the list
                    lvRICBook.setSelection(lvRICBook.getAdapter().getCount() - 1);

                    //change item checked status
                    for (int i=0; i<listSelectedRICs.size(); i++) {
                        lvRICBook.setItemChecked(listRICs.indexOf(listSelectedRICs.get(i)), true);
                    }
                } else {
                    Toast.makeText(context, R.string.max_number, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, R.string.ric_contains, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.empty_field, Toast.LENGTH_SHORT).show();
        }
    }

    //delete the selected RICs
    private void del() {
        SparseBooleanArray checked = lvRICBook.getCheckedItemPositions();

        List<String> tempListRICs = new ArrayList<String>();
        List<String> tempListNames = new ArrayList<String>();

        //get the indexes of the checked RICs that get deleted
        List<Integer> listKeepIndexes = new ArrayList<Integer>();
        int index;
        for (int i=0; i<checked.size(); i++) {
            index = checked.keyAt(i);
            // The array can hold entries for rows that were unchecked again, so each value is
            // tested.
            if (checked.get(index)) {
                listKeepIndexes.add(index);
            }
        }

        //populate RIC and Name list with the unchecked entries
        listRICBook = new ArrayList<>();

        for (int i=0; i<listRICs.size(); i++) {
            // i is boxed, so contains() compares position values.
            if (!listKeepIndexes.contains(i)) {
                tempListRICs.add(listRICs.get(i));
                tempListNames.add(listNames.get(i));
            }
        }

        for (int i=0; i<tempListRICs.size(); i++) {
            listRICBook.add(tempListRICs.get(i) + " [" + tempListNames.get(i) + "]");
            aaRB= new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook);
            lvRICBook.setAdapter(aaRB);
        }

        // The loop above sets an adapter only when entries remain; this case clears the list view
        // when all rows were deleted.
        if (tempListRICs.isEmpty()) {
            aaRB= new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook);
            lvRICBook.setAdapter(aaRB);
        }

        listRICs = tempListRICs;
        listNames = tempListNames;

        //empty the selected items list
        listSelectedRICs.clear();

        //save the 3 list to shared preferences
        saveListToSP(listRICs, context.getString(R.string.kLIST_RIC));
        saveListToSP(listNames, context.getString(R.string.kLIST_NAMES));
        saveListToSP(listSelectedRICs, context.getString(R.string.kLIST_SELECTED_RICS));
    }

    //save the changes, set the selected RICs
    private void save() {
        SparseBooleanArray checked = lvRICBook.getCheckedItemPositions();

        listSelectedRICs = new ArrayList<>();
        for (int i=0; i<checked.size(); i++) {
            int index = checked.keyAt(i);
            if (checked.get(index)) {
                // The row position indexes listRICs directly because the lists are parallel.
                listSelectedRICs.add(listRICs.get(index));
            }
        }

        //save To SP
        saveListToSP(listRICs, context.getString(R.string.kLIST_RIC));
        saveListToSP(listNames, context.getString(R.string.kLIST_NAMES));
        saveListToSP(listSelectedRICs, context.getString(R.string.kLIST_SELECTED_RICS));

        Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();

        //broadcast that the selected RICs changed
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.tag_inner))
                .putExtra(context.getString(R.string.tag_inner), context.getString(R.string.command_update_selected_rics)));
    }

    /**
     * Save a string list to shared preferences as a comma separated string
     *
     * @param list the string list
     * @param key the key used to save and retrieve
     */
    private void saveListToSP(List<String> list, String key) {
        // Each item is followed by a comma, e.g. ["123", "456"] becomes "123,456,". Items must not
        // contain commas, since loading splits on them. An empty list is stored as "" and loads
        // back as null.
        StringBuilder listAsString = new StringBuilder();

        for (String s : list) {
            listAsString.append(s);
            listAsString.append(",");
        }

        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putString(key, listAsString.toString());
        spe.apply();
    }

    /**
     * Load a string list from shared preferences
     *
     * @param key the key used to save and retrieve
     * @return a string list, or null if nothing is stored
     */
    private List<String> loadListFromSP(String key) {
        List<String> list = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String listAsString = sp.getString(key, "");

        //ignore empty string value
        if (listAsString.length() > 0)
            list = new LinkedList<>(Arrays.asList(listAsString.split("\\s*,\\s*")));

        return list;
    }
}
