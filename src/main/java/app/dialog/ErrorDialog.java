/*
 * Shows the per-file errors of a shrink run as a list, with buttons to share the originals, retry
 * or cancel, each forwarding to one listener method. The adapter reads the given SparseArray
 * directly by index, so the array should not change while the dialog is showing. A back-key cancel
 * goes to the same method as the cancel button, so the caller has a single path for giving up.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.ShrinkResultTotal;

/**
 * Dialog when shrinking fails
 */
public class ErrorDialog {
    public interface ErrorActionListener {
        void onRetry();
        void onErrorCancelled();
        void onShareOriginal();
    }

    /**
     * Row i shows the i-th value in the SparseArray's index order. The keys are never read here.
     */
    static class ErrorListAdapter extends BaseAdapter {
        Context context;
        SparseArray<ShrinkResultTotal.ShrinkResultOne> errors;
        LayoutInflater inflater;

        public ErrorListAdapter(Context context,
                SparseArray<ShrinkResultTotal.ShrinkResultOne> errors) {
            this.context = context;
            this.errors = errors;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return errors.size();
        }

        @Override
        public Object getItem(int position) {
            return errors.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing in this dialog looks rows up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                // A recycled view is reused as it is. Both of its text views are overwritten
                // below, so no stale text remains.
                convertView = inflater.inflate(
                        android.R.layout.simple_list_item_2, parent, false);
            }

            TextView title = (TextView)convertView.findViewById(android.R.id.text1);
            TextView desc = (TextView)convertView.findViewById(android.R.id.text2);

            title.setText(errors.valueAt(position).inInfo.getPath());
            // The description is localized through the context given to the adapter.
            desc.setText(errors.valueAt(position).error.describe(context));
            return convertView;
        }
    }

    public static Dialog createErrorDialog(Context context, SparseArray<ShrinkResultTotal.ShrinkResultOne> errors, ErrorActionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error_dialog__title);
        builder.setPositiveButton(R.string.error_dialog__share_original_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onShareOriginal();
            }
        });
        // With no click listener, tapping a row does nothing; the rows only display the errors.
        builder.setAdapter(new ErrorListAdapter(context, errors), null /*listener*/);
        builder.setNegativeButton(R.string.error_dialog__cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onErrorCancelled();
            }
        });
        builder.setNeutralButton(R.string.error_dialog__retry_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onRetry();
            }
        });
        Dialog dialog = builder.create();
        // The back key or a touch outside closes the dialog without pressing a button, so this
        // reports it as onErrorCancelled too. Button presses do not reach this listener, so each
        // close fires exactly one callback.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onErrorCancelled();
            }
        });
        return dialog;
    }
}
