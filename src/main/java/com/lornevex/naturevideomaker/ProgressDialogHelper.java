/*
 * Keeps one shared progress dialog and closes it only while it is showing.
 */
package com.lornevex.naturevideomaker;

import android.app.ProgressDialog;

public class ProgressDialogHelper {

    public static ProgressDialog dialog;

    public static void dismiss(){
        if(dialog!=null && dialog.isShowing())
            dialog.dismiss();
    }

}
