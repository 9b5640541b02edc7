package com.lornevex.NatureActivities.NatureEffectActivities;

/**
 * An empty item the picker creates per image; it holds nothing.
 */
public class PlaceholderItem {
}
