package settings;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.SizeManager;

/**
 * Binds the easy setting views to Settings, reading each initial value from pref and saving it
 * back on change.
 */
public class EasySettingView {
	public static void initView(final Activity activity, final Settings pref, final SettingsListener listener) {
      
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
	        spinner.setSelection(pref.getEasySize());
	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> parent,
	                    View view, int position, long id) {
	            	pref.setEasySize(position);
			        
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
	            	// Same listener method as the advanced delete button, so both share one dialog
	            	// from the activity.
	            	listener.onDeleteClicked();
	            }
	        });
		}
	}

}
