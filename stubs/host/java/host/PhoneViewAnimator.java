/*
 * Stand-in that lets a phone's own ViewAnimator code run. Robolectric's ShadowViewAnimator keeps
 * the shown child in a field of its own, while ViewSwitcher.getNextView reads the real one, so a
 * TextSwitcher's second setText would write into the child on show and then hide it.
 */
package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class PhoneViewAnimator extends ShadowViewGroup {
}
