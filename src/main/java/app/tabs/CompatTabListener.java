/*
 * Receives tab events along with a fragment transaction that the caller commits after the method
 * returns.
 */
package app.tabs;

import androidx.fragment.app.FragmentTransaction;

public interface CompatTabListener
{
void onTabUnselected(CompatTab tab, FragmentTransaction transaction);
void onTabSelected(CompatTab tab, FragmentTransaction transaction);
void onTabReselected(CompatTab tab, FragmentTransaction transaction);
}
