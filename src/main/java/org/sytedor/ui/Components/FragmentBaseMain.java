/*
 * A screen base that turns off swipe-back and requires showList.
 */
package org.sytedor.ui.Components;

public abstract class FragmentBaseMain extends FragmentBase {
    public boolean isBackSwipe() {
        return false;
    }

    public abstract void showList();
}
