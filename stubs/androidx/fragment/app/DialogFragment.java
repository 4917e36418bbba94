// Stand-in for androidx.fragment (DialogFragment): a fragment shown in a Dialog (from onCreateDialog, with the
// fragment's view as content) while it is started; dismissing either one removes the other.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public static final int STYLE_NORMAL = 0, STYLE_NO_TITLE = 1, STYLE_NO_FRAME = 2, STYLE_NO_INPUT = 3;

    private Dialog dialog;
    private boolean cancelable = true;
    private int theme;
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

    public void showNow(FragmentManager manager, String tag) {
        dismissed = false;
        manager.beginTransaction().add(this, tag).commitNow();
    }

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
        return new Dialog(requireContext(), getTheme());
    }

    public Dialog getDialog() {
        return dialog;
    }

    public final Dialog requireDialog() {
        if (dialog == null) throw new IllegalStateException("DialogFragment " + this + " does not have a Dialog.");
        return dialog;
    }

    public int getTheme() {
        return theme;
    }

    public void setStyle(int style, int theme) {
        this.theme = theme;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) dialog.setCancelable(cancelable);
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public void onCancel(DialogInterface dialog) {}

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
        super.performCreateView(null);
        if (dialog == null) return;
        if (getView() != null) dialog.setContentView(getView());
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
    }

    @Override
    void performStart() {
        super.performStart();
        if (dialog != null) dialog.show();
    }

    @Override
    void performStop() {
        super.performStop();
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
