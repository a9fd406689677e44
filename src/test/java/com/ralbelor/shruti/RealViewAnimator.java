package com.ralbelor.shruti;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator run its own code: Robolectric's default shadow keeps its own displayed index,
 * which, unlike ViewAnimator's, does not wrap round when a view is added in front of the shown one
 * (ProcedureRunnerActivity's Prev). Registered in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
