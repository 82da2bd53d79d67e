package com.elvavia.approved.fragments;

/**
 * HomeFragment keeps one of these in a field but never shows it; it carries no behaviour.
 */
public class ItemsDialog {
}
