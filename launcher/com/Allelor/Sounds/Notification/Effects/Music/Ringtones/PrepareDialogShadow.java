/*
 * Robolectric shadow of Activity whose showDialog calls the activity's onPrepareDialog with the
 * dialog and args when a dialog with that id already exists. It then hands over to the usual
 * showing.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The host's Activity: prepares a managed dialog each time it is shown again, as Android does. */
@Implements(Activity.class)
public class PrepareDialogShadow extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // Reflection reaches the protected onPrepareDialog on the real activity, so a
            // subclass's override runs.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                    ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
