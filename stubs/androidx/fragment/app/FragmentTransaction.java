// Stand-in for androidx.fragment (FragmentTransaction): a list of add/replace/remove
// operations that its FragmentManager runs on commit and reverses when the entry is popped off the back stack.
package androidx.fragment.app;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands are recorded as ops and replayed by execute, either at once or queued on the manager,
 * and undone in reverse by executePop. Unlike androidx, nothing here checks whether the manager's
 * state was already saved, so commit and commitAllowingStateLoss behave alike.
 */
public class FragmentTransaction implements FragmentManager.BackStackEntry {
    private static final int ADD = 1, REPLACE = 2, REMOVE = 3;

    private static final class Op {
        final int cmd;
        final Fragment fragment;
        final ArrayList<Fragment> replaced = new ArrayList<>();

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager manager;
    private final ArrayList<Op> ops = new ArrayList<>();
    private boolean addToBackStack;
    private boolean committed;
    String name;
    int id = -1;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return doAdd(ADD, 0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return doAdd(ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return doAdd(REPLACE, containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return doAdd(REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, fragment));
        return this;
    }

    /** Animations are not played by this stand-in. */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        this.addToBackStack = true;
        this.name = name;
        return this;
    }

    public int commit() {
        return commitInternal(false);
    }

    public int commitAllowingStateLoss() {
        return commitInternal(false);
    }

    public void commitNow() {
        commitInternal(true);
    }

    public void commitNowAllowingStateLoss() {
        commitInternal(true);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    private FragmentTransaction doAdd(int cmd, int containerViewId, Fragment fragment, String tag) {
        // androidx throws IllegalStateException when a fragment that already has a different tag
        // or container id is added again; here the new tag and container id simply overwrite the
        // old ones.
        if (tag != null) fragment.tag = tag;
        if (containerViewId != 0) fragment.containerId = containerViewId;
        ops.add(new Op(cmd, fragment));
        return this;
    }

    private int commitInternal(boolean now) {
        if (committed) throw new IllegalStateException("commit already called");
        committed = true;
        if (addToBackStack) id = manager.allocBackStackId();
        if (now) execute();
        else manager.enqueue(this::execute);
        return id;
    }

    private void execute() {
        if (addToBackStack) manager.backStack.add(this);
        for (Op op : ops) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case ADD:
                    manager.addFragment(f);
                    break;
                case REPLACE:
                    for (Fragment old : new ArrayList<>(manager.addedFragments)) {
                        if (old != f && old.containerId == f.containerId) {
                            op.replaced.add(old);
                            manager.removeFragment(old);
                        }
                    }
                    manager.addFragment(f);
                    break;
                case REMOVE:
                    manager.removeFragment(f);
                    break;
            }
        }
        if (addToBackStack) manager.backStackChanged();
    }

    /** Undoes the operations, last first (the entry is already off the back stack). */
    void executePop() {
        for (int i = ops.size() - 1; i >= 0; i--) {
            Op op = ops.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case ADD:
                    manager.removeFragment(f);
                    break;
                case REPLACE:
                    manager.removeFragment(f);
                    for (Fragment old : op.replaced) manager.addFragment(old);
                    break;
                case REMOVE:
                    manager.addFragment(f);
                    break;
            }
        }
    }

    Bundle save(List<Fragment> active) {
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putInt("id", id);
        int[] cmds = new int[ops.size()];
        int[] targets = new int[ops.size()];
        for (int i = 0; i < ops.size(); i++) {
            Op op = ops.get(i);
            cmds[i] = op.cmd;
            targets[i] = active.indexOf(op.fragment);
            int[] replaced = new int[op.replaced.size()];
            for (int j = 0; j < replaced.length; j++) replaced[j] = active.indexOf(op.replaced.get(j));
            b.putIntArray("replaced" + i, replaced);
        }
        b.putIntArray("cmds", cmds);
        b.putIntArray("targets", targets);
        return b;
    }

    static FragmentTransaction restore(FragmentManager manager, Bundle b, List<Fragment> active) {
        FragmentTransaction t = new FragmentTransaction(manager);
        t.name = b.getString("name");
        t.id = b.getInt("id");
        t.addToBackStack = true;
        t.committed = true;
        int[] cmds = b.getIntArray("cmds");
        int[] targets = b.getIntArray("targets");
        for (int i = 0; i < cmds.length; i++) {
            Op op = new Op(cmds[i], active.get(targets[i]));
            for (int r : b.getIntArray("replaced" + i)) op.replaced.add(active.get(r));
            t.ops.add(op);
        }
        return t;
    }

    boolean touches(Fragment f) {
        for (Op op : ops) if (op.fragment == f || op.replaced.contains(f)) return true;
        return false;
    }
}
