package com.lornevex.NatureActivities.NatureEffectActivities;

import java.util.ArrayList;

/**
 * Shared state of the multiple-photo flow. MultipleImageSelect fills selectedImages with the
 * picked image URI strings, SwapImagesActivity shows and reorders them and EditImageActivity
 * reads the one being edited.
 */
public class EditState {
    public static int mode, editMode, editIndex;
    public static final ArrayList<String> selectedImages = new ArrayList<>();
}
