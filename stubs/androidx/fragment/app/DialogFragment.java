// Stand-in for androidx.fragment (DialogFragment): a fragment shown in a Dialog (from onCreateDialog, with the
// fragment's view as content) while it is started; dismissing either one removes the other.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
    private Dialog dialog;
    private boolean dismissed;
    private boolean viewDestroyed;

    public DialogFragment() {
        super();
    }

    public DialogFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    /**
     * In androidx, dismiss commits the removal without allowing state loss; here both dismiss
     * methods use commitAllowingStateLoss.
     */
    public void dismiss() {
        dismissInternal();
    }

    public void dismissAllowingStateLoss() {
        dismissInternal();
    }

    private void dismissInternal() {
        if (dismissed) return;
        dismissed = true;
        if (dialog != null) dialog.dismiss();
        if (fragmentManager != null) fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext());
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!viewDestroyed) dismissInternal();
    }

    @Override
    LayoutInflater viewInflater() {
        return dialog != null ? LayoutInflater.from(dialog.getContext()) : super.viewInflater();
    }

    @Override
    void performCreateView(ViewGroup parent) {
        viewDestroyed = false;
        dialog = onCreateDialog(savedState);
        // The view is never put in a container, though androidx can do so when showsDialog is off.
        super.performCreateView(null);
        if (dialog == null) return;
        if (getView() != null) dialog.setContentView(getView());
        dialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) dialog.hide();
    }

    @Override
    void performDestroyView() {
        viewDestroyed = true;
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.performDestroyView();
        dialog = null;
    }
}
