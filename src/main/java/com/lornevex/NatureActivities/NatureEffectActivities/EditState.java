package com.lornevex.NatureActivities.NatureEffectActivities;

import java.util.ArrayList;

/**
 * Shared state of the multiple-photo flow. The picked image URI strings are one list under three
 * names: MultipleImageSelect fills selectedUris, SwapImagesActivity shows selectedImages and
 * EditImageActivity reads imageUris.
 */
public class EditState {
    public static int mode, editMode, editIndex;
    public static final ArrayList<String> selectedImages = new ArrayList<>();
    public static final ArrayList<String> selectedUris = selectedImages;
    public static final ArrayList<String> imageUris = selectedImages;
}
