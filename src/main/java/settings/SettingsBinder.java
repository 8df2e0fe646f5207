package settings;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.anolivetree.R;
import config.AppConfig;
import com.gmail.anolivetree.lib.NamedUri;
import com.gmail.anolivetree.lib.OutputDirStore;
import com.gmail.anolivetree.lib.ComponentKey;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.SizeManager;
import share.ShareTargetAdapter;
import share.ShareAppQuery;
import share.ShareTarget;
import share.ShareHelper;

import binding.AdvancedBinding;
import binding.EasyBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that bind the advanced setting views to Settings. Each control takes its
 * initial state from pref and writes back on every change.
 */
public class SettingsBinder {

	public static void bind(final Activity activity, final AdvancedBinding binding,
			final Settings pref, final SettingsListener listener) {
		
		{
			TextView link = (TextView) activity.findViewById(R.id.fullVerLink);
			// The link is shown only when full features are off, and LinkMovementMethod makes the
			// links in its text clickable.
			if (AppConfig.fullEdition == false) {
				link.setVisibility(View.VISIBLE);
	        	link.setMovementMethod(LinkMovementMethod.getInstance());

			} else {
				link.setVisibility(View.GONE);
			}
		}
		
        // default output file size
        {
			Spinner spinner = (Spinner) activity
					.findViewById(R.id.SizeSpinner);
			SizeManager sizeList = SizeManager.createSettingAdvanced(activity.getResources());
	        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity,
	                android.R.layout.simple_spinner_item, sizeList.getCharSequence());
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinner.setAdapter(adapter);
	        // The saved index is used directly as the spinner position and must fall within the
	        // size list.
	        spinner.setSelection(pref.getSize());
	        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> parent,
	                    View view, int position, long id) {
	            	// The position is stored as an index, so reordering the size list changes what
	            	// existing saved values mean.
	            	pref.setSize(position);
	            }
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	        });
        }
        
        // JPEG Quality
        {
            Spinner spinner = (Spinner) activity.findViewById(R.id.QualitySpinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.Q, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(pref.getQualityIdx());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent,
                        View view, int position, long id) {
                	pref.setQualityIdx(position);
		        }
		        public void onNothingSelected(AdapterView<?> parent) {
		        }
            });
        }
        
        // File deletion period
        {
            Spinner spinner = (Spinner) activity.findViewById(R.id.DaysSpinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    activity, R.array.days, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(pref.getDayIdx());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent,
                        View view, int position, long id) {
                	pref.setDayIdx(position);
                }
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }


        //delete back files
		{
	        Button showDialogButton = (Button) activity.findViewById(R.id.Button01);
	        showDialogButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// EasySettingView's delete button calls the same listener method, so both
	            	// open the same dialog built by the activity.
	            	listener.onDeleteClicked();
	            }
	        });
		}

        // Keep GPS data
        {
	        final CheckBox keepGpsCheckBox = (CheckBox) activity.findViewById(R.id.KeepGpsCheckBox);
	        keepGpsCheckBox.setChecked(pref.isKeepGps());
	        keepGpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	public void onCheckedChanged(CompoundButton buttonView,
	        			boolean isChecked) {
	        		pref.setKeepGps(isChecked);
	        	}
	        });
        }

        // Keep date
        {
	        final CheckBox keepDateCheckBox = (CheckBox) activity.findViewById(R.id.KeepDateCheckBox);
		   keepDateCheckBox.setChecked(pref.isKeepDate());
		   keepDateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     public void onCheckedChanged(CompoundButton buttonView,
                                                  boolean isChecked) {
		           pref.setKeepDate(isChecked);
                     }
                   });
        }

        // Keep others
        {
	        final CheckBox keepOthersCheckBox = (CheckBox) activity.findViewById(R.id.KeepOthersCheckBox);
	        keepOthersCheckBox.setChecked(pref.isKeepOthers());
	        keepOthersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        	public void onCheckedChanged(CompoundButton buttonView,
	        			boolean isChecked) {
	        		pref.setKeepOthers(isChecked);
		        }
		    });
        }

        //Ask options or not
        {
          final CheckBox showDlg = (CheckBox) activity.findViewById(R.id.showOptionsDialogCheckBox);
          showDlg.setChecked(pref.isShouldShowOptionsDialog());
          showDlg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
              pref.setShouldShowOptionsDialog(isChecked);
            }
          });
        }

        //Custom size
      {
        final Button customSizeButton = (Button) activity.findViewById(R.id.customSizeButton);
        // The label shows the current custom size, for example 800x600.
        customSizeButton.setText(String.format("%dx%d", pref.getCustomW(), pref.getCustomH()));
        customSizeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // The listener opens the custom size dialog built by the activity.
            listener.onSizeClicked();
          }
        });
      }
       
       // Output Directory
       bindDirectorySpinner(activity, binding.directorySpinner, listener);
       setupFileNameSpinnerForAdvanced(activity, pref);
       
       // App for image choose
			{
				List<ShareTarget> list = ShareAppQuery.queryShareTargets(activity, activity.getPackageManager());

				Spinner spinner = (Spinner) activity.findViewById(R.id.AppChooseImageSpinner);
				setAppSpinner(spinner, list, pref, PrefWhich.PrefAppImageChooser);
			}

       //App for sending
       {
         List<ShareTarget> list = ShareHelper.getShareTargets(activity, "image/jpeg", 1, activity.getPackageManager());
         Spinner spinner = (Spinner) activity.findViewById(R.id.AppSendSingleImageTo);
				setAppSpinner(spinner, list, pref, PrefWhich.PrefAppSendSingle);
			}

			{
				View sendMultipleLayout = activity.findViewById(R.id.AppSendMultiLayout);
				List<ShareTarget> multiList = ShareHelper.getShareTargets(activity, "image/*", 2, activity.getPackageManager());  
        // The size check runs before setAppSpinner inserts its extra entry, so the row stays
        // hidden when no app handles multiple images.
        if (Build.VERSION.SDK_INT >= 4 && multiList.size() != 0) {
        	sendMultipleLayout.setVisibility(View.VISIBLE);
                
					Spinner spinner = (Spinner) activity.findViewById(R.id.AppSendMultipleImagesTo);
					setAppSpinner(spinner, multiList, pref, PrefWhich.PrefAppSendMulti);

					// The spinner is looked up again by id and enabled after being filled.
					activity.findViewById(R.id.AppSendMultipleImagesTo).setEnabled(true);
        } else {
        	sendMultipleLayout.setVisibility(View.GONE);
        }
      }
     }

	/**
	 * Binds the easy panel: its size spinner and delete button through EasySettingView, the two
	 * how-to buttons and its own directory spinner.
	 */
	public static void bindEasyPanel(final Activity activity, final EasyBinding binding,
			final Settings pref, final SettingsListener listener) {
		EasySettingView.initView(activity, pref, listener);

		binding.howToUse1Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onHowToUse1Clicked();
			}
		});
		binding.howToUse2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onHowToUse2Clicked();
			}
		});

		bindDirectorySpinner(activity, binding.directorySpinner, listener);
	}
	
	
	private static void setupFileNameSpinnerForAdvanced(final Activity activity, final Settings pref) {
    Spinner spinner = (Spinner) activity.findViewById(R.id.FilenameSpinner);
    bindFilenameSpinner(activity, spinner, pref.getFileNameType(), pref.getPrevSelectedKeepFileNameType());
    
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent,
                View view, int position, long id) {
        	// The type is read from the item rather than the position because the position-to-type
        	// mapping differs between the two item lists.
        	FileNameSpinnerItem selected = (FileNameSpinnerItem) parent.getItemAtPosition(position);
	        pref.setFileNameType(selected.filenameType);
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    });
	}

	public static void bindFilenameSpinner(Context ctx, Spinner spinner, int fileNameType, int prevSelectedKeepFileNameType) {
		int selectedIdx = 0;
		NamedUri outputDir = OutputDirStore.getInstance(ctx).getSelected();
		ArrayList <FileNameSpinnerItem> items = new ArrayList<FileNameSpinnerItem>();

		// No chosen folder (the default path of the older OutputDirManager) offers three naming
		// types. A chosen folder offers two, where "keep" carries the previously chosen keep type.
		// For example, with a saved type of 3 it shows "keep" at index 1 and stores 3 again when
		// picked.
		if (outputDir == null) {
			items.add(new FileNameSpinnerItem(1, ctx.getString(R.string.filename_unique_digit)));
			items.add(new FileNameSpinnerItem(2, ctx.getString(R.string.filename_keep_uniq_suffix)));
			items.add(new FileNameSpinnerItem(3, ctx.getString(R.string.filename_keep_overwrite)));
			
	        // Types without a case leave the selection at index 0.
	        switch (fileNameType) {
	        case 1:
	        	selectedIdx = 0;
	        	break;
	        case 2:
	        	selectedIdx = 1;
	        	break;
	        case 3:
	          selectedIdx = 2;
	          break;
	        }
		} else {
			items.add(new FileNameSpinnerItem(1, ctx.getString(R.string.filename_unique_digit)));
			items.add(new FileNameSpinnerItem(prevSelectedKeepFileNameType, ctx.getString(R.string.filename_keep)));
			
	     switch (fileNameType) {
	        case 1:
						selectedIdx = 0;
						break;
					case 2:
					case 3:
	        	selectedIdx = 1;
	        	break;
	        }
			
		}
		
		
		ArrayAdapter<FileNameSpinnerItem> adapter = new ArrayAdapter<FileNameSpinnerItem>(ctx, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selectedIdx);
	}
	
	public static void bindDirectorySpinner(final Activity activity, Spinner outputDirSpinner, final SettingsListener listener) {
		final OutputDirStore dirStore = OutputDirStore.getInstance(activity);
		Pair<Integer, ArrayList<NamedUri>> dirList = dirStore.getDirsWithIndex();
		int selectedIdx = dirList.first;
		// -1 means the current output dir is not in the list, so the first entry is shown instead;
		// the spinner's report of that entry is not a choice and stores nothing.
		if (selectedIdx == -1) {
			selectedIdx = 0;
		}
		final NamedUri chooseEntry;
		// On API 21 and later a "choose directory" entry is appended last. It is told apart from
		// real directories by reference at the selection check, not by position or contents.
		if (Build.VERSION.SDK_INT >= 21) {
			chooseEntry = new NamedUri(activity.getString(R.string.choose_diretory), null);
			dirList.second.add(chooseEntry);
		} else {
			chooseEntry = null;
		}

		final int filledIdx = selectedIdx;
		ArrayAdapter<NamedUri> adapter = new ArrayAdapter<NamedUri>(activity, android.R.layout.simple_spinner_item, dirList.second);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		outputDirSpinner.setAdapter(adapter);
		outputDirSpinner.setSelection(selectedIdx);
		outputDirSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				NamedUri selected = (NamedUri) adapterView.getItemAtPosition(position);

				if (selected == chooseEntry) {
					// The listener opens the system tree picker. The spinner also reports the entry
					// it was filled with (the only entry when no folder is stored yet), and that
					// report is not a choice.
					if (position != filledIdx) {
						listener.onDirectoryChosen();
					}
				} else if (position != filledIdx || dirList.first != -1) {
					dirStore.setSelected((NamedUri) adapterView.getItemAtPosition(position));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// With no folder stored, "choose directory" is the only entry and already selected, so
		// picking it again gives no report: a tap on the spinner opens the picker instead.
		outputDirSpinner.setOnTouchListener(chooseEntry == null || dirList.second.size() != 1 ? null : new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.onDirectoryChosen();
				}
				return true;
			}
		});
	}
	
	
	enum PrefWhich {
		PrefAppImageChooser,
		PrefAppSendSingle,
		PrefAppSendMulti,
	}

	static void setAppSpinner(Spinner spinner, final List<ShareTarget> list, final Settings pref, final PrefWhich which) {
		Context ctx = spinner.getContext();
		// Puts an "ask always" entry at index 0 of the caller's list, so every later position is
		// shifted by one and the list passed in is changed.
		list.add(0, ShareTarget.ofIconAndLabel(null, ctx.getString(R.string.size_ask_always)));

		ShareTargetAdapter adapter = new ShareTargetAdapter(ctx, list);
		spinner.setAdapter(adapter);

		// Below API 9 the spinner gets the default button background.
		if (Build.VERSION.SDK_INT < 9) {
			spinner.setBackgroundResource(android.R.drawable.btn_default);
		}

		int idx = -1;
		{

			ComponentKey app = null;

			switch (which) {
				case PrefAppImageChooser:
					app = pref.getImageChooser();
					break;
				case PrefAppSendSingle:
					app = pref.getSendSingle();
					break;
				case PrefAppSendMulti:
					app = pref.getSendMulti();
					break;
			}
			String pkg = null;
			String cls = null;
			if(app != null){
				pkg = app.getPackageName();
				cls = app.getClassName();
			} 
			// A saved app needs both package and class name to be matched; otherwise the selection
			// falls back to index 0.
			if (!TextUtils.isEmpty(pkg) && !TextUtils.isEmpty(cls)) {
				// Starts at 1 to skip the "ask always" entry, which has no package or class to
				// match.
				for (int i = 1; i < list.size(); i++) {
					if (pkg.equals(list.get(i).packageName)
						&& cls.equals(list.get(i).activityName)) {
						idx = i;
						break;
					}
				}
			}
		}

		// No match, for example when the saved app is no longer installed, selects "ask always".
		if(idx >= 0) {
			spinner.setSelection(idx);
		} else {
			spinner.setSelection(0);
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView,
					View view, int position, long id) {

				ComponentKey app = null;

				// Index 0 is the "ask always" entry, so choosing it stores null and clears the
				// saved app.
				if (position == 0) {
					app = null;
				} else {
					ShareTarget item = list.get(position);

					String pkg = item.packageName;
					String cls = item.activityName;
					int type = item.type;
					app = ComponentKey.create(pkg, cls, type);
				}

				switch (which) {
					case PrefAppImageChooser:
						pref.setImageChooser(app);
						break;
					case PrefAppSendSingle:
						pref.setSendSingle(app);
						break;
					case PrefAppSendMulti:
						pref.setSendMulti(app);
						break;
				}

			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}

	
	/**
	 * Stored in Spinner
	 */
	public static class FileNameSpinnerItem {
		public final String label;
		public final int filenameType;
		public FileNameSpinnerItem(int filenameType, String label) {
			this.label = label;
			this.filenameType = filenameType;
		}
		@Override
		public String toString() {
			return this.label;
		}
	}
}
