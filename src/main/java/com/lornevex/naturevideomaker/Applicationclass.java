package com.lornevex.naturevideomaker;

import android.app.Application;

import com.lornevex.NatureActivities.NatureEffectActivities.EditState;

/**
 * The app object: reachable from any screen, and hands the requested edit mode on to the mode
 * EditImageActivity reads.
 */
public class Applicationclass extends Application {

    private static Applicationclass instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Applicationclass getInstance() {
        return instance;
    }

    public static void prepareImageEdit() {
        EditState.mode = EditState.editMode;
    }
}
