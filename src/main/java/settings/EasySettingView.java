package com.gmail.anolivetree.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.SizeManager;

/**
 * Binds the easy setting views to PrefManager, reading each initial value from pref and saving it
 * back on change.
 */
public class EasySettingView {
	public static void initView(final Activity activity, final PrefManager pref) {
      
        // default Easy output file size
        {
			Spinner spinner = (Spinner) activity
					.findViewById(R.id.easySizeSpinner);
			SizeManager sizeList = SizeManager.createSettingEasy(activity.getResources());
	        ArrayAdapter<CharSequence> easySizeAdapter = new ArrayAdapter<CharSequence>(activity,
	                android.R.layout.simple_spinner_item, sizeList.getCharSequence());
	        easySizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(easySizeAdapter);
	        // This index is kept apart from the advanced size index and points into the easy size
	        // list.
	        spinner.setSelection(pref.getEasyImageSizeIdx());
	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> parent,
	                    View view, int position, long id) {
	            	pref.setEasyImageSizeIdx(position);
			        
	            }
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	        });
        }
        
        // Easy delete all back files
		{
	        View showDialogButton = activity.findViewById(R.id.easyDeleteAllButton);
	        showDialogButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Same dialog id as the advanced delete button, so both share one dialog from
	            	// the activity.
	            	activity.showDialog(1);
	            }
	        });
		}
	}

}
